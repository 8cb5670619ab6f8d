package h2;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.velberia.kmsplus.AnalyticsApp;
import jp.velberia.kmsplus.ScreenTracker;

/**
 * Other-version name of ScreenTracker.
 */
public class ActivityTracker {
	public static ScreenTracker getInstance() {
		return ScreenTracker.getInstance();
	}

	// ---- burglar ----

	// ---- traffic ----
	public static void track(Context context, String screenName) {
		AnalyticsApp app = AnalyticsApp.getInstance();
		Tracker tracker = app.getTracker(app.getAnalytics(context), AnalyticsApp.TrackerType.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
