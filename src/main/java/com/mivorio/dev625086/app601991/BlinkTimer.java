package com.mivorio.dev625086.app601991;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a fixed interval from start() until stop(); the players use
 * it to blink the elapsed-time view while paused.
 */
public class BlinkTimer {
	static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts ticking; a second start restarts the interval rather than adding another chain. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
