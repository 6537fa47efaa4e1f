// Stand-in for ExoPlayer 2's MergingMediaSource (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class MergingMediaSource implements MediaSource {
	private final MediaSource[] sources;

	public MergingMediaSource(MediaSource... sources) {
		this.sources = sources;
	}

	/** Opens every child; the longest one gives the length. */
	public long open() throws IOException {
		long max = 0;
		// ExoPlayer instead merges the children's tracks for playback together.
		for (MediaSource s : sources)
			max = Math.max(max, s.open());
		return max;
	}
}
