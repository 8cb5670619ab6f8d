/*
 * Schedules a one-shot broadcast to AppLogShowReceiver at a stored day of the month and time of
 * day, and keeps two counters in PreferenceStore. Registering first cancels any earlier alarm,
 * then computes the next due moment and sets it. Cancelling and setting both rebuild the
 * PendingIntent with request code 0, the same receiver and the same action, so the platform treats
 * them as one alarm. The show count is stored through the danger-app-detect-count preference.
 */
package jp.velberia.kmsplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;


public class AppLogAlarm {

	/**
	 * 注册AppLog闹钟
	 *
	 * @param context Context
	 */
	public static void registerAppLogShow(Context context) {
		Log.d("AppLogShowReceiver", "注册日志广播");
		Intent alarmIntent = new Intent(context, AppLogShowReceiver.class);
		cancelAlarm(context, "jp.velberia.kmsplus.app_log_show", alarmIntent);
		setAlarm(context, "jp.velberia.kmsplus.app_log_show",
				computeNextAlarmTime(context), alarmIntent);
	}

	/**
     * 累加已清理的空间
     * @param context
     * @param space
     */
    public static synchronized void addCleanedSpace(Context context, long space) {
    	Log.d("AppLogShowReceiver", "setCleanedSpace:" + Formatter.formatFileSize(context, space));
        // Synchronized on the class so two callers cannot read the same old total and lose one
        // addition.
        PreferenceStore.getInstance(context).setCleanedSpace(getCleanedSpace(context) + space);

    }
    
    /**
     * 设定闹钟
     *
     * @param intent 广播
     */
    public static void setAlarm(Context context, String action, long alarmTime,
                                Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
        		intent.setAction(action), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm with a matching PendingIntent before setting, so only one stays
        // pending.
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP takes a wall-clock time and wakes the device; the alarm fires once and
        // nothing here repeats it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        Log.d("Alarm", "register alarm:" + java.text.DateFormat.getInstance().format(new Date(alarmTime)));
    }
    
    /**
     * 清除闹钟
     *
     * @param intent 广播
     */
    public static void cancelAlarm(Context context, String action,
                                   Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
        		intent.setAction(action), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.d("Alarm", "cancel");
    }
	
    public static long computeNextAlarmTime(Context context) {
        int showDay = (int) PreferenceStore.getInstance(context).getAppLogShowDay();
        long showTime = PreferenceStore.getInstance(context).getAppLogShowTime();
        Date date1 = new Date(showTime);

        Calendar showTimeCalendar = Calendar.getInstance();
        showTimeCalendar.setTime(date1);

        Calendar calendar = Calendar.getInstance();
        // Today's date carrying the stored hour and minute, with seconds zeroed.
        calendar.set(Calendar.HOUR_OF_DAY,
                showTimeCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE,
                showTimeCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        int maxDayOfCurrentMonth = calendar
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // 本月的显示日不超过本月最大天数
        int currentMonthShowDay = showDay;
        // Clamps to this month's length: a show day of 31 in April becomes 30.
        if (currentMonthShowDay > maxDayOfCurrentMonth) {
            currentMonthShowDay = maxDayOfCurrentMonth;
        }
        // Still due this month if the clamped day is later, or is today and the time has not yet
        // passed. Example: show day 31 at 09:30, run on 10 April, gives 30 April 09:30; run on 30
        // April at 10:00, the else branch runs instead.
        if (dayOfMonth < currentMonthShowDay
                || (dayOfMonth == currentMonthShowDay && calendar.getTimeInMillis()
                        > System.currentTimeMillis())) {
            calendar.set(Calendar.DAY_OF_MONTH,
                    currentMonthShowDay);
        }else {
            // Adding a month keeps the day when it exists and otherwise the platform clamps it;
            // the day is then set to the show day capped at that month's length, so 30 April at
            // 10:00 gives 31 May 09:30.
            calendar.add(Calendar.MONTH, 1);
            int actualMaximumOfNextMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int nextDay = actualMaximumOfNextMonth < showDay? actualMaximumOfNextMonth : showDay;
            calendar.set(Calendar.DAY_OF_MONTH, nextDay );
        }
        return calendar.getTimeInMillis();
    }

	/**
	 * 取消AppLog通知
	 *
	 * @param context Context
	 */
	public static void cancelAppLogShow(Context context) {
		Intent intent = new Intent(context, AppLogShowReceiver.class);
		cancelAlarm(context, "jp.velberia.kmsplus.app_log_show", intent);

	}
	
	public static void incrementShowCount(Context context) {
		PreferenceStore.getInstance(context).setDangerAppDetectCount(getShowCount(context) + 1);
	}

	public static void resetShowCount(Context context) {
		PreferenceStore.getInstance(context).setDangerAppDetectCount(0);
	}

	
	public static int getShowCount(Context context) {
		return (int) PreferenceStore.getInstance(context).getDangerAppDetectCount();
	}
	public static long getCleanedSpace(Context context) {

		return  PreferenceStore.getInstance(context).getCleanedSpace();
	}
	public static void resetCleanedSpace(Context context) {
		PreferenceStore.getInstance(context).setCleanedSpace(0L);
	}
	
}
