// Stand-in for ExoPlayer 2's Player (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
	int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

	interface EventListener {
		void b(int i);
		void a(boolean b);
		void b(boolean b);
		void a_(int i);
		void onPlayerError(ExoPlaybackException e);
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onTimelineChanged(Timeline timeline, Object manifest, int reason);
		void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections);
		void onPlaybackParametersChanged(PlaybackParameters parameters);
		void onSeekProcessed();
	}
}
