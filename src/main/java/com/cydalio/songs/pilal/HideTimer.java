/*
 * Holds the parts of a self-repeating main-thread timer in public fields for the owner to drive;
 * nothing here posts the first run or sets running.
 */
package com.cydalio.songs.pilal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delay milliseconds while running is set. The owner posts
 * runnable to start it and removes it from handler to stop it.
 */
public class HideTimer {
	public Handler handler = new Handler(Looper.getMainLooper());
	public long delay = 500;
	public boolean running;
	public Runnable runnable;

	public HideTimer(final Runnable task) {
		// running is read after each run, so clearing it stops the cycle after the next run, while
		// removing runnable from handler stops it at once. delay is read at each repost.
		this.runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (HideTimer.this.running) {
					HideTimer.this.handler.postDelayed(this, HideTimer.this.delay);
				}
			}
		};
	}
}
