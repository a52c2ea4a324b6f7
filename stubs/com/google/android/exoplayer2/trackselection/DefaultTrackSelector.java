// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: a type only; an audio source has the one track.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector implements TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
