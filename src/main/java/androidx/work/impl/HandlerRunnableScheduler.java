/*
 * Runs delayed callbacks on the main thread through an asynchronous handler, whose messages are
 * not held back by synchronization barriers; cancel drops pending posts of that same runnable.
 */
package androidx.work.impl;

import android.os.Handler;
import android.os.Looper;

import androidx.work.RunnableScheduler;

import androidx.core.os.HandlerCompat;

public class HandlerRunnableScheduler implements RunnableScheduler {
	private final Handler handler = HandlerCompat
			.createAsync(Looper.getMainLooper());

	@Override
	public void scheduleWithDelay(long duration, Runnable runnable) {
		handler.postDelayed(runnable, duration);
	}

	@Override
	public void cancel(Runnable runnable) {
		handler.removeCallbacks(runnable);
	}

}
