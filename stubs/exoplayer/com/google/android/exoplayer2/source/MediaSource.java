// Stand-in for ExoPlayer 2's MediaSource (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * ExoPlayer's interface prepares sources and creates periods instead of open.
 */
public interface MediaSource {
	/** Opens the media; returns its length in bytes. */
	long open() throws IOException;
}
