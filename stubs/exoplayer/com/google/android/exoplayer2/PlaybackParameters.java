// Stand-in for ExoPlayer 2's PlaybackParameters (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

/**
 * Empty here, whereas ExoPlayer's holds playback speed and pitch.
 */
public class PlaybackParameters {
}
