// Stand-in for ExoPlayer 2's SimpleExoPlayer (test harness; no decoding/rendering).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import com.google.android.exoplayer2.source.MediaSource;
import java.util.ArrayList;
import java.util.List;

/** Opens the sources, then plays a clock: duration = bytes * 1000 / 4000 ms. */
public class SimpleExoPlayer {
	private final Handler handler;
	private final List<Player.EventListener> listeners = new ArrayList<>();
	private final Runnable ender = this::end;
	private boolean playWhenReady;
	private int state = Player.STATE_IDLE;
	private int gen; // bumped on prepare/stop: stale opens are dropped
	private long duration, pos, since; // pos: ms played before `since` (uptime)
	private Surface surface;

	SimpleExoPlayer() {
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void addListener(Player.EventListener listener) {
		listeners.add(listener);
	}

	public void setVideoSurface(Surface surface) {
		this.surface = surface;
	}

	public void clearVideoSurface() {
		surface = null;
	}

	public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
		stop(false);
		if (resetPosition)
			pos = 0;
		duration = 0;
		// The move to BUFFERING is not reported to listeners here, whereas ExoPlayer reports it
		// through onPlayerStateChanged.
		state = Player.STATE_BUFFERING;
		int g = gen;
		new Thread(() -> {
			Runnable done;
			try {
				long len = source.open();
				done = () -> ready(len);
			} catch (Exception e) {
				done = () -> fail(e);
			}
			Runnable r = done;
			handler.post(() -> {
				if (g == gen)
					r.run();
			});
		}).start();
	}

	private void ready(long len) {
		state = Player.STATE_READY;
		duration = len * 1000 / 4000;
		pos = Math.min(pos, duration);
		since = SystemClock.uptimeMillis();
		arm();
		notifyState();
	}

	private void fail(Exception e) {
		state = Player.STATE_IDLE;
		ExoPlaybackException error = new ExoPlaybackException(e);
		for (Player.EventListener l : new ArrayList<>(listeners))
			l.onPlayerError(error);
	}

	private void end() {
		pos = duration;
		state = Player.STATE_ENDED;
		notifyState();
	}

	private void arm() {
		handler.removeCallbacks(ender);
		if (isPlaying())
			handler.postAtTime(ender, since + duration - pos);
	}

	private void notifyState() {
		boolean pwr = playWhenReady;
		int s = state;
		for (Player.EventListener l : new ArrayList<>(listeners))
			l.onPlayerStateChanged(pwr, s);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (playWhenReady == this.playWhenReady)
			return;
		pos = getCurrentPosition();
		since = SystemClock.uptimeMillis();
		this.playWhenReady = playWhenReady;
		arm();
		notifyState();
	}

	/** Back to IDLE; pending opens and the end timer are dropped. */
	public void stop(boolean reset) {
		pos = getCurrentPosition();
		gen++;
		handler.removeCallbacks(ender);
		// The move to IDLE is also silent here, whereas ExoPlayer reports it to listeners.
		state = Player.STATE_IDLE;
		if (reset)
			pos = duration = 0;
	}

	public void release() {
		stop(true);
		listeners.clear();
	}

	public long getCurrentPosition() {
		return Math.min(duration, pos + (isPlaying() ? SystemClock.uptimeMillis() - since : 0));
	}

	public long getDuration() {
		return duration;
	}

	public boolean isPlaying() {
		return playWhenReady && state == Player.STATE_READY;
	}
}
