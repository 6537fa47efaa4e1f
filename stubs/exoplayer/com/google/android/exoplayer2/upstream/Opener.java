// Stand-in helper for ExoPlayer 2's data source factory role (test harness; no decoding/rendering).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;

public interface Opener {
	/** Opens uri; returns its length in bytes. */
	long open(Uri uri) throws IOException;
}
