/*
 * Keeps stored tracks in a single SQLite table, where each row holds a title, name, play path and
 * a unique download path. The constructor only builds the open helper. getConnect opens the
 * writable database, and the helper creates the table the first time the database is created. The
 * look-ups query by download path and turn the first row into a DataMp3, and close shuts the
 * helper.
 */
package com.beltezo.kompilasilaguminang.dals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltezo.kompilasilaguminang.models.DataMp3;

/**
 * Data access to the app's database of stored (downloaded) tracks. getConnect must run before the
 * look-ups.
 */
public class TrackDal {
    public static final String DATABASE_NAME = "kompilasilaguminang.db";
    public static final String TABLE_TRACK = "track";
    /**
     * The order matters because getTrackByDownloadPath reads indexes 0 to 3 by position straight
     * into the DataMp3 constructor's title, name, path and downloadPath.
     */
    private static final String[] COLUMNS = {"title", "name", "path", "download_path"};
    private final SQLiteOpenHelper helper;
    /**
     * Stays null until getConnect runs, so a look-up before that throws NullPointerException.
     */
    private SQLiteDatabase db;

    public TrackDal(Context context) {
        // Version 1 with an empty onUpgrade means the schema is only made by onCreate, which runs
        // when the database file is first created.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_TRACK + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "title TEXT, name TEXT, path TEXT, download_path TEXT UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void getConnect() {
        db = helper.getWritableDatabase();
    }

    public boolean checkExistTrackByDownloadPath(String downloadPath) {
        return getTrackByDownloadPath(downloadPath) != null;
    }

    /**
     * Returns the stored track with this download path, or null when none is stored.
     */
    public DataMp3 getTrackByDownloadPath(String downloadPath) {
        // The download path is bound as a selection argument rather than pasted into the SQL, so
        // quotes in it cannot change the query.
        Cursor cursor = db.query(TABLE_TRACK, COLUMNS, "download_path = ?",
                new String[]{downloadPath}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DataMp3(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3));
        } finally {
            // Runs on both returns and when a getString throws, so the cursor is closed on every
            // path.
            cursor.close();
        }
    }

    public void close() {
        // Closes the helper's database; the db field keeps its old reference.
        helper.close();
    }
}
