/*
 * Wraps the Google Analytics tracker. init creates the tracker only when Google Play services are
 * available, and every send or set call checks for it first, so without a tracker all calls do
 * nothing. Events carry a category, an action, a label and a fixed value of zero, and the
 * two-argument overloads send an empty label.
 */
package in.appear.client.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import in.appear.client.R;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

public class GoogleAnalyticsClient {

	private Tracker googleAnalyticsTracker;

	public void init() {
		// Needs ApplicationContext to be set up first, since both the availability check and the
		// GoogleAnalytics instance read it.
		if (GooglePlayServicesUtil
			.isGooglePlayServicesAvailable(ApplicationContext.getAnalytics()) != ConnectionResult.SUCCESS) {
				LogUtil.error(AIAnalytics.class, "GPS not available");
			} else {
				GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(ApplicationContext.get());
				googleAnalytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
				googleAnalytics.enableAutoActivityReports(ApplicationContext.getAnalytics());
				// Tracker settings come from the google_analytics_tracker XML resource; IP
				// anonymizing is then turned on for every hit this tracker sends.
				googleAnalyticsTracker = googleAnalytics.newTracker(R.xml.google_analytics_tracker);
				googleAnalyticsTracker.setAnonymizeIp(true);
			}
	}

	public void sendEvent(String category, String action) {
		sendEvent(category, action, "");
	}

	public void sendEvent(String category, String action, String label) {
		if (googleAnalyticsTracker != null) {
			googleAnalyticsTracker.send(
					new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(label)
							.setValue(0L)
							.build());
		}
	}

	/**
	 * For events that are not initiated by a user interaction.
	 */
	public void sendNonInteractionEvent(String category, String action) {
		sendNonInteractionEvent(category, action, "");
	}

	public void sendNonInteractionEvent(String category, String action, String label) {
		if (googleAnalyticsTracker != null) {
			// The non-interaction flag keeps Google Analytics from treating this hit as user
			// engagement.
			googleAnalyticsTracker.send(
					new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(label)
							.setValue(0L)
							.setNonInteraction(true)
							.build());
		}
	}

	public void setProperty(String name, String value) {
		if (googleAnalyticsTracker != null) {
			// Values set on the tracker are sent with every later hit from it, not as a hit of
			// their own.
			googleAnalyticsTracker.set(name, value);
		}
	}
}
