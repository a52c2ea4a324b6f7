// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: a failure to load or read a source.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
