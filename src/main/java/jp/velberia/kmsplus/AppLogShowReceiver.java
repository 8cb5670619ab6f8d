package jp.velberia.kmsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The monthly app-log alarm: PhoneSafeService shows the counts, and the next alarm is set.
 */
public class AppLogShowReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, PhoneSafeService.class);
		service.putExtra("action", "action_app_log");
		context.startService(service);
		AppLogAlarm.registerAppLogShow(context);
	}
}
