package com.peldeRa;

import android.os.Handler;
import android.os.Looper;

/**
 * runs a task every half second on the main thread until stopped
 */
final class BlinkTimer {
	private static final long INTERVAL_MILLISECS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLISECS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
