// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: what reads a media format.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface ExtractorsFactory {
    /**
     * Reads the start of an opened source of length bytes (-1 when unknown) and returns the
     * duration in ms, or -1 when unknown. Throws when the data is no supported media.
     */
    long readDurationMs(DataSource source, long length) throws IOException;
}
