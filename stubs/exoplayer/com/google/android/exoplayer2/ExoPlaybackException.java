// Stand-in for ExoPlayer 2's ExoPlaybackException (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
	/**
	 * Only wraps the cause, with no error type, unlike ExoPlayer's, which is built through static
	 * factories that set one.
	 */
	public ExoPlaybackException(Throwable cause) {
		super(cause);
	}
}
