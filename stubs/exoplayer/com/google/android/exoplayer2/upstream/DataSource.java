// Stand-in for ExoPlayer 2's DataSource (test harness; no decoding/rendering).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;

public interface DataSource {
	/**
	 * ExoPlayer's Factory only makes DataSource objects, through createDataSource.
	 */
	interface Factory {
		/** Opens uri; returns its length in bytes. */
		long open(Uri uri) throws IOException;
	}
}
