// Stand-in helper for ExoPlayer 2's media source role (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface Openable {
	/** Opens the media; returns its length in bytes. */
	long open() throws IOException;
}
