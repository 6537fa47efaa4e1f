// Stand-in for ExoPlayer 2's DefaultTrackSelector (test harness; no decoding/rendering).
package com.google.android.exoplayer2.trackselection;

/**
 * Empty; ExoPlayer's selector picks tracks by its parameters.
 */
public class DefaultTrackSelector {
}
