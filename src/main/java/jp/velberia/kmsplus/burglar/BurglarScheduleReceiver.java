/*
 * Receives the schedule broadcast, logs it and starts a LocateTask with the receiving context and
 * fixed arguments on each delivery.
 */
package jp.velberia.kmsplus.burglar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BurglarScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BurglarSchedule", "onReceive BurglarSchedule broadcast");
		new LocateTask(context, true, "test address", false).execute();
	}
}
