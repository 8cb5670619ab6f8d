package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

/**
 * Reads the package last moved to the foreground from the usage events (needs usage access).
 */
@SuppressLint("NewApi")
public class ForegroundAppDetector {

    /**
     * Kept between calls, so a quiet moment without events still answers the app in front.
     */
    private static String lastPackage = "";

    /**
     * Never null: "" until a foreground event has been seen.
     */
    public static synchronized String getForegroundPackage(Context context) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - 10000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastPackage = event.getPackageName();
            }
        }
        return lastPackage;
    }
}
