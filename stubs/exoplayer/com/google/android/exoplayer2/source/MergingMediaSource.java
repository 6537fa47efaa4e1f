// Stand-in for ExoPlayer 2's MergingMediaSource (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class MergingMediaSource implements Openable {
	private final Openable[] sources;

	public MergingMediaSource(Openable... sources) {
		this.sources = sources;
	}

	/** Opens every child; the longest one gives the length. */
	public long open() throws IOException {
		long max = 0;
		for (Openable s : sources)
			max = Math.max(max, s.open());
		return max;
	}
}
