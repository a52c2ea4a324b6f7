// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: what a player prepares.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /**
     * Loads the media off the main thread and returns its duration in ms, or -1 when unknown.
     */
    long load() throws IOException;
}
