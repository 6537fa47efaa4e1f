// Stand-in for ExoPlayer 2's DefaultRenderersFactory (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
	/**
	 * The context is ignored here, whereas ExoPlayer's class keeps it to build renderers.
	 */
	public DefaultRenderersFactory(Context context) {
	}
}
