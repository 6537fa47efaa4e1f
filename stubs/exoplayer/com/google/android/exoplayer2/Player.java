// Stand-in for ExoPlayer 2's Player (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Only the state constants and listener here; ExoPlayer's Player also declares the playback
 * control methods.
 */
public interface Player {
	int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

	interface EventListener {
		void onRepeatModeChanged(int repeatMode);
		void onLoadingChanged(boolean isLoading);
		void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);
		void onPositionDiscontinuity(int reason);
		void onPlayerError(ExoPlaybackException e);
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onTimelineChanged(Timeline timeline, Object manifest, int reason);
		void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections);
		void onPlaybackParametersChanged(PlaybackParameters parameters);
		void onSeekProcessed();
	}
}
