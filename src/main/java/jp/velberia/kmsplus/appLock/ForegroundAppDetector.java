package jp.velberia.kmsplus.appLock;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

/**
 * The package of the app in front, read from the usage events of the last minute (needs usage
 * access); "" when none is known, never null.
 */
public class ForegroundAppDetector {
	public static String getForegroundPackage(Context context) {
		UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		UsageEvents events = manager.queryEvents(now - 60 * 1000, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String foreground = "";
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				foreground = event.getPackageName();
			}
		}
		return foreground;
	}
}
