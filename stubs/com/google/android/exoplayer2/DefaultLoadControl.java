// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: a type only; SimpleExoPlayer loads what it needs at once.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
