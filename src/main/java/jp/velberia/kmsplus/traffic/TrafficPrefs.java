/*
 * Reads and writes traffic settings and warning state in the private preferences file
 * traffic_defense. Each getter supplies a default when its key is absent, and each setter commits
 * synchronously. shouldWarn combines several of these values: it checks the warning switch, resets
 * the per-day or per-month warned flag when the period has changed, and then allows a warning at
 * most once an hour per timestamp key. Month changes are tracked in the separate traffic
 * preferences file by isNewMonth and saveCurrentMonth.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class TrafficPrefs {

	public static boolean isDefenseOpened(Context context){
		boolean isOpened = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getBoolean("defense_opened", true);
		return isOpened;
	}
	
	public static long getMonthTraffic(Context context){
		long traffic = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getLong("month_traffic", 800);
		return traffic;
	}

	public static int getMonthTrafficUnit(Context context) {
		int unit = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getInt("month_traffic_unit",
				1);
		return unit;
	}
	
	public static int getMonthCheckday(Context context) {
		int checkday = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getInt("month_checkday",
				1);
		return checkday;
	}
	
	public static int getBaseTrafficUnit(Context context) {
		int unit = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getInt("base_traffic_unit",
				1);
		return unit;
	}

	public static long getBaseTraffic(Context context) {
		long traffic = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getLong("base_traffic", 0);
		return traffic;
	}

	public static int getDayLimitTrafficUnit(Context context) {
		int unit = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getInt("day_limit_traffic_unit",
				1);
		return unit;
	}

	public static long getDayLimitTraffic(Context context) {
		// Default 100, paired with getDayLimitTrafficUnit, whose default unit is 1.
		long traffic = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getLong("day_limit_traffic", 100);
		return traffic;
	}
	
	public static Boolean getMonthWarnCb(Context context) {
		Boolean taken = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getBoolean("month_warn_cb", false);
		return taken;
	}

	public static long getDayWarnCbTime(Context context){
		long time = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getLong("day_warn_cb_time", 0);
		return time;
	}
	
	public static boolean getDayWarnCb(Context context){
		boolean taken = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getBoolean("day_warn_cb", false);
		return taken;
	}
	
	public static boolean isTrafficWarn(Context context) {
		boolean isWarn = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getBoolean("traffic_warn", true);
		return isWarn;
	}

	public static boolean isTrafficNotification(Context context) {
		boolean is = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).getBoolean("traffic_notification", true);
		return is;
	}
	
	public static void setMonthTraffic(Context context, long traffic) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putLong("month_traffic", traffic);
		// commit writes to disk before returning, so each setter blocks its calling thread until
		// the write finishes.
		editor.commit();
	}

	public static void setMonthTrafficUnit(Context context, int unit) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putInt("month_traffic_unit", unit);
		editor.commit();
	}
	
	public static void setMonthCheckday(Context context, int day) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putInt("month_checkday", day);
		editor.commit();
	}
	
	public static void setBaseTrafficUnit(Context context, int unit) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putInt("base_traffic_unit", unit);
		editor.commit();
	}

	public static void setBaseTraffic(Context context, long traffic) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putLong("base_traffic", traffic);
		editor.commit();
	}

	public static void setTrafficNotification(Context context, boolean is) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("traffic_notification", is);
		editor.commit();
	}
	
	public static void setDayLimitTrafficUnit(Context context, int unit) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putInt("day_limit_traffic_unit", unit);
		editor.commit();
	}

	public static void setDayLimitTraffic(Context context, long traffic) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putLong("day_limit_traffic", traffic);
		editor.commit();
	}
	
	public static void setMonthWarnCb(Context context, boolean taken) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("month_warn_cb", taken);
		editor.commit();
	}

	public static void setDayWarnCb(Context context, boolean taken) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("day_warn_cb", taken);
		editor.commit();
	}
	
	public static void setMonthWarnCbTime(Context context, Long time) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putLong("month_warn_cb_time", time);
		editor.commit();
	}
	
	public static void setDayWarnCbTime(Context context, long time){
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putLong("day_warn_cb_time", time);
		editor.commit();
	}
	
	public static void setTrafficWarn(Context context, boolean is) {
		SharedPreferences.Editor editor = context.getSharedPreferences("traffic_defense",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("traffic_warn", is);
		editor.commit();
	}

	/**
	 * 是否应发出流量预警，是则记录本次预警时间
	 */
	public static boolean shouldWarn(Context context, int type){
		// When warnings are switched off, nothing is recorded and no warning is given.
		if(!isTrafficWarn(context))
			return false;
		
		SharedPreferences preferences = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
		long lastWarnTime;
		switch (type) {
		case 2: // 日流量预警
			boolean day_warned = getDayWarnCb(context);
			long day_time = getDayWarnCbTime(context);
			lastWarnTime = preferences.getLong("last_traffic_warn_time_day", 0);
			Calendar curDay = Calendar.getInstance();
			Calendar lastDay = Calendar.getInstance();
			lastDay.setTimeInMillis(day_time);
			// The daily flag is cleared when the stored day-warning time falls on a different day
			// of the year than now. Otherwise a set flag blocks further daily warnings. With the
			// default time 0, the stored day is 1 January.
			if(curDay.get(Calendar.DAY_OF_YEAR) != lastDay.get(Calendar.DAY_OF_YEAR)){
				setDayWarnCb(context, false);
			}else{
				if(day_warned)
					return false;
			}
			break;
		case 1: // 月流量预警
			Boolean month_warned = getMonthWarnCb(context);
			lastWarnTime = preferences.getLong("last_traffic_warn_time_month", 0);
			// isNewMonth also stores the current month, so only the first call after the month
			// changes resets the monthly flag.
			if(isNewMonth(context)){
				setMonthWarnCb(context, false);
			}else{
				if(month_warned)
					return false;
			}
			break;
		default:
			// For any other type, the hourly check uses the month timestamp.
			lastWarnTime = preferences.getLong("last_traffic_warn_time_month", 0);
			break;
		}
		// Hourly throttle: a warning passes if none was recorded or the last one is more than
		// 3,600,000 ms old. At 61 minutes after the last warning this returns true and stamps the
		// current time.
		if((lastWarnTime == 0) || (System.currentTimeMillis() - lastWarnTime > 1000 * 60 * 60)){
			SharedPreferences.Editor editor = preferences.edit();
			// Type 1 records under the month key; every other type records under the day key.
			editor.putLong(type == 1 ? "last_traffic_warn_time_month" : "last_traffic_warn_time_day", System.currentTimeMillis());
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * 是否新的一个月
	 */
	public static boolean isNewMonth(Context context){
		// Returns true only when a month was stored before and differs from the current one; the
		// very first call stores the month and returns false. Months are zero-based, so stored 2
		// and current 3 gives true and stores 3.
		boolean is_new = false;
		SharedPreferences preferences = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		int month = preferences.getInt("month", -1);
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		if(month != currentMonth){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("month", currentMonth);
			editor.commit();
		}
		if(month != -1 && currentMonth != month){
			is_new = true;
		}
		return is_new;
	}

	/**
	 * 保存本月
	 */
	public static void saveCurrentMonth(Context context){
		// Writes the same key that isNewMonth reads, so a later isNewMonth call within this month
		// returns false.
		SharedPreferences preferences = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("month", currentMonth);
		editor.commit();
	}
}
