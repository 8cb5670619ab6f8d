package jp.velberia.kmsplus.anti;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Static helpers shared by the features.
 */
public class AntiUtils {
	// ---- main ----

	// ---- anti ----

	// ---- clear ----

	// ---- applock ----

	// ---- block ----

	// ---- burglar ----

	// ---- traffic ----
	/**
	 * Repeats the broadcast of intent, with action set on it, from triggerAt every interval ms,
	 * replacing an alarm set before for the same action and target.
	 */
	public static void setAlarm(Context context, String action, long triggerAt, long interval, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(intent).setAction(action),
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, pendingIntent);
	}

	public static void cancelAlarm(Context context, String action, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(intent).setAction(action),
				PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
	}

	/**
	 * On a small screen the traffic chart gets a screen of its own instead of being drawn inline.
	 */
	public static boolean isChartAvailable(Context context) {
		return isSmallScreen(context);
	}

	public static boolean isSmallScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	// ---- browser ----

	// ---- push ----

}
