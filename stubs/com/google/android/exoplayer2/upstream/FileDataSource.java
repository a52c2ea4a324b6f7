// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: reads a local file.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the whole file from its start, whereas ExoPlayer's FileDataSource seeks to the DataSpec
 * position and returns only the bytes remaining from there.
 */
public final class FileDataSource implements DataSource {
    private RandomAccessFile file;
    private Uri uri;

    /**
     * Opens the file at the URI's path; an open source is closed first.
     */
    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        close();
        try {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            uri = dataSpec.uri;
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        try {
            return file.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }

    public static final class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
