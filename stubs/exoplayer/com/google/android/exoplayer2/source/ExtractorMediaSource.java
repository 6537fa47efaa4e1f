// Stand-in for ExoPlayer 2's ExtractorMediaSource (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
	private final DataSource.Factory dataSourceFactory;
	private final Uri uri;

	private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
		this.dataSourceFactory = dataSourceFactory;
		this.uri = uri;
	}

	/**
	 * ExoPlayer's source loads through the player; here open fetches at once and returns the byte
	 * length.
	 */
	public long open() throws IOException {
		return dataSourceFactory.open(uri);
	}

	public static final class Factory {
		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public ExtractorMediaSource createMediaSource(Uri uri) {
			return new ExtractorMediaSource(dataSourceFactory, uri);
		}
	}
}
