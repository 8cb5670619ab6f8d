package n2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The blue-light filter's one store, shared by the main screen, the schedule screen, the schedule
 * receiver and the service. An empty mode means the filter is off.
 */
public class BlueLightCutPrefs {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("bluelightcut", Context.MODE_PRIVATE);
	}

	public static String getMode(Context context) {
		return prefs(context).getString("mode", "");
	}

	public static void setMode(Context context, String mode) {
		prefs(context).edit().putString("mode", mode).commit();
	}

	public static void setPendingMode(Context context, String mode) {
		prefs(context).edit().putString("pending_mode", mode).commit();
	}

	public static boolean isSwitchOn(Context context) {
		return prefs(context).getBoolean("switch_on", false);
	}

	public static void setSwitchOn(Context context, boolean on) {
		prefs(context).edit().putBoolean("switch_on", on).commit();
	}

	/**
	 * Overlay alpha: seek bar progress / 200; -1 once the filter is switched off.
	 */
	public static float getIntensity(Context context) {
		return prefs(context).getFloat("intensity", 0.25F);
	}

	public static void setIntensity(Context context, float intensity) {
		prefs(context).edit().putFloat("intensity", intensity).commit();
	}

	/**
	 * Whether the daily schedule is on.
	 */
	public static boolean isEnabled(Context context) {
		return prefs(context).getBoolean("schedule_enabled", false);
	}

	public static void setEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("schedule_enabled", enabled).commit();
	}

	public static long getStartTime(Context context) {
		return prefs(context).getLong("start_time", timeToday(22, 0));
	}

	public static void setStartTime(Context context, int hour, int minute) {
		prefs(context).edit().putLong("start_time", timeToday(hour, minute)).commit();
	}

	public static long getFinishTime(Context context) {
		return prefs(context).getLong("finish_time", timeToday(7, 0));
	}

	public static void setFinishTime(Context context, int hour, int minute) {
		prefs(context).edit().putLong("finish_time", timeToday(hour, minute)).commit();
	}

	/**
	 * Colour temperature in kelvin of the stored mode, as the main screen labels them.
	 */
	public static int getTemperature(Context context) {
		String mode = getMode(context);
		if (mode.equals("DayTimeMode")) {
			return 3600;
		} else if (mode.equals("TwilightMode")) {
			return 2000;
		} else if (mode.equals("TungstenMode")) {
			return 2700;
		} else if (mode.equals("FluorescentMode")) {
			return 3400;
		} else if (mode.equals("CandleLightMode")) {
			return 1800;
		}
		return 3200;
	}

	/**
	 * Hour and minute of a stored time, e.g. "07:05".
	 */
	public static String formatTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	private static long timeToday(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
