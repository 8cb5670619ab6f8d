package n2;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutScheduleReceiver;

/**
 * The schedule's two daily alarms to BlueLightCutScheduleReceiver: its turn-on action at the start
 * time and its turn-off action at the finish time.
 */
public class BlueLightCutAlarm {
	private static final String START_ACTION = "jp.velberia.kmsplus.bluelightcut.schedule";
	private static final String FINISH_ACTION = "jp.velberia.kmsplus.bluelightcut";

	public static void schedule(Context context) {
		AntiUtils.setRepeatingAlarm(context, START_ACTION, nextTime(BlueLightCutPrefs.getStartTime(context)),
				AlarmManager.INTERVAL_DAY, new Intent(context, BlueLightCutScheduleReceiver.class));
		AntiUtils.setRepeatingAlarm(context, FINISH_ACTION, nextTime(BlueLightCutPrefs.getFinishTime(context)),
				AlarmManager.INTERVAL_DAY, new Intent(context, BlueLightCutScheduleReceiver.class));
	}

	public static void cancel(Context context) {
		AntiUtils.cancelAlarm(context, START_ACTION, new Intent(context, BlueLightCutScheduleReceiver.class));
		AntiUtils.cancelAlarm(context, FINISH_ACTION, new Intent(context, BlueLightCutScheduleReceiver.class));
	}

	/**
	 * The next moment at the hour and minute of the stored time: today, or tomorrow once passed.
	 */
	private static long nextTime(long time) {
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(time);
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, stored.get(Calendar.HOUR_OF_DAY));
		next.set(Calendar.MINUTE, stored.get(Calendar.MINUTE));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (next.getTimeInMillis() <= System.currentTimeMillis()) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}
		return next.getTimeInMillis();
	}
}
