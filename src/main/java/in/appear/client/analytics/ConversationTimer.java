/*
 * Counts conversation minutes. start schedules a self-repeating callback that reports each elapsed
 * minute to the application's analytics, and stop cancels it.
 */
package in.appear.client.analytics;

import android.os.Handler;

import in.appear.client.util.ApplicationContext;

public class ConversationTimer {

	private final long ONE_MINUTE = 60 * 1000;

	private final Handler handler;

	// Reports a minute and reschedules itself for the next one
	private final Runnable minuteCounter = new Runnable() {
		@Override
		public void run() {
			reportMinuteElapsed();
			// Rescheduling after each report keeps the chain running in one-minute steps until
			// stop removes it.
			handler.postDelayed(minuteCounter, ONE_MINUTE);
		}
	};

	public ConversationTimer() {
		handler = new Handler();
	}

	private void reportMinuteElapsed() {
		((AIAnalytics) ApplicationContext.get()).sendMinuteElapsed();
	}

	public void start() {
		handler.postDelayed(minuteCounter, ONE_MINUTE);
	}

	public void stop() {
		handler.removeCallbacks(minuteCounter);
	}
}
