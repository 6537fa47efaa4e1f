// Stand-in for ExoPlayer 2's OkHttpDataSourceFactory (test harness; no decoding/rendering).
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSourceFactory implements DataSource.Factory {
	private final OkHttpClient client;
	private final String userAgent;

	public OkHttpDataSourceFactory(OkHttpClient client, String userAgent) {
		this.client = client;
		this.userAgent = userAgent;
	}

	/**
	 * ExoPlayer's factory only creates data sources, while this runs a blocking GET and returns
	 * the body's length.
	 */
	public long open(Uri uri) throws IOException {
		Request req = new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build();
		try (Response r = client.newCall(req).execute()) {
			if (!r.isSuccessful())
				throw new IOException("HTTP " + r.code() + " " + uri);
			long n = r.body().contentLength();
			return n >= 0 ? n : r.body().bytes().length;
		}
	}
}
