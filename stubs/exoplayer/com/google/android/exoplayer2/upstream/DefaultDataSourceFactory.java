// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (test harness; no decoding/rendering).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;

public class DefaultDataSourceFactory implements DataSource.Factory {
	/**
	 * Context and agent are ignored, and only local files open; ExoPlayer's also handles http,
	 * asset and content URIs.
	 */
	public DefaultDataSourceFactory(Context context, String userAgent) {
	}

	/** Plain path or file: URI. */
	public long open(Uri uri) throws FileNotFoundException {
		File f = new File(uri.getPath());
		if (!f.isFile())
			throw new FileNotFoundException(f.getPath());
		return f.length();
	}
}
