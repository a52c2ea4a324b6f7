package com.beltezo.kompilasilaguminang.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltezo.kompilasilaguminang.R;

public class Constants {
    /**
     * The album art shown when a track has none of its own.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art);
    }
}
