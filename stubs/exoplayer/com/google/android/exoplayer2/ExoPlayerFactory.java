// Stand-in for ExoPlayer 2's ExoPlayerFactory (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

import android.content.Context;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
	public static SimpleExoPlayer newSimpleInstance(Context context) {
		return new SimpleExoPlayer();
	}

	/**
	 * All three arguments are ignored here, whereas ExoPlayer builds the player from them.
	 */
	public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderers, DefaultTrackSelector selector) {
		return new SimpleExoPlayer();
	}
}
