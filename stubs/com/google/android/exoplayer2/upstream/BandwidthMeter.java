// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: a type only.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
