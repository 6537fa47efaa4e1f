// Stand-in for ExoPlayer 2's ExtractorMediaSource (test harness; no decoding/rendering).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.Opener;
import java.io.IOException;

public final class ExtractorMediaSource implements Openable {
	private final Opener opener;
	private final Uri uri;

	private ExtractorMediaSource(Opener opener, Uri uri) {
		this.opener = opener;
		this.uri = uri;
	}

	public long open() throws IOException {
		return opener.open(uri);
	}

	public static final class Factory {
		private final Opener opener;

		public Factory(Opener opener) {
			this.opener = opener;
		}

		public ExtractorMediaSource createMediaSource(Uri uri) {
			return new ExtractorMediaSource(opener, uri);
		}
	}
}
