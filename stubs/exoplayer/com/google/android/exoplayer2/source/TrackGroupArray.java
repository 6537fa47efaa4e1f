// Stand-in for ExoPlayer 2's TrackGroupArray (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

/**
 * Empty, unlike ExoPlayer's, which holds track groups.
 */
public class TrackGroupArray {
}
