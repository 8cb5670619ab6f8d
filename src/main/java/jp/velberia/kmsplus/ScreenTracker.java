/*
 * Sends one screen view named after the activity's simple class name each time an activity starts,
 * through the single tracker held by AnalyticsApp, and clears the screen name when an activity
 * stops; resume and pause do nothing. This class and the tracker are both shared, lazily built
 * singletons.
 */
package jp.velberia.kmsplus;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ScreenTracker {
	AnalyticsApp application;
    private Tracker tracker;
	private static ScreenTracker instance;

	private ScreenTracker() {
	}
    
	public static ScreenTracker getInstance() {
		if (instance == null) {
			instance = new ScreenTracker();
		}
		return instance;
	}

	public void trackResume(Activity activity) {
	}

	public void trackPause(Activity activity) {
	}

	public void trackStart(Activity activity) {
		if (application == null) {
			application = AnalyticsApp.getInstance();
		}
		GoogleAnalytics analytics = application.getAnalytics(activity);
		tracker = application.getTracker(analytics,
				AnalyticsApp.TrackerType.APP_TRACKER);

		// Set screen name.

		tracker.setScreenName(activity.getClass().getSimpleName());

		// Send a screen view.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void trackStop(Activity activity) {
		// Guards a stop that arrives before any start has fetched the tracker.
		if (tracker != null) {
			tracker.setScreenName(null);
		}
	}
}
