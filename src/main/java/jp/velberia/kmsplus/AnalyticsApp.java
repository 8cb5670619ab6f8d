/*
 * Holds one lazily built analytics tracker behind a process-wide instance made by its private
 * constructor rather than by the platform. getAnalytics looks up the library singleton for the
 * given context on every call, and getTracker builds the tracker once, turns on advertising-id
 * collection, then returns that same object to every caller whatever arguments they pass.
 */
package jp.velberia.kmsplus;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApp extends Application {
	  private static GoogleAnalytics analytics;
	  private static AnalyticsApp instance;

	  public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER };
	  private Tracker tracker;

	  
	  private AnalyticsApp() {
	  }

	  public static AnalyticsApp getInstance() {
		if (instance == null) {
			instance = new AnalyticsApp();
		}
		return instance;
	  }
	  
	  public GoogleAnalytics getAnalytics(Context context) {
			analytics = GoogleAnalytics.getInstance(context);
			return analytics;
	  }
	  public synchronized Tracker getTracker(GoogleAnalytics analytics, TrackerType trackerId) {
	    // Synchronized, so concurrent first calls create only one tracker.
	    if (tracker == null) {
	    	tracker = analytics.newTracker("GA_TRACKING_ID_104");
	    	tracker.enableAdvertisingIdCollection(true);	    	
	    }
	    return tracker;
	  }	  
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    

	  }
}
