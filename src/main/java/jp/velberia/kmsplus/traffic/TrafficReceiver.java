/*
 * Handles the traffic module's broadcasts by dispatching on the intent's action string. On
 * shutdown it calls TrafficDefenseManager.shutdownUpdate in a background task and keeps the
 * broadcast open until that task finishes. The day and hour timer actions and connectivity changes
 * each run TrafficDefenseManager.checkTraffic in the background. The two warn actions open the
 * matching warning dialog activity and pass the broadcast's extras along.
 */
package jp.velberia.kmsplus.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import jp.velberia.kmsplus.LogHelper;

public class TrafficReceiver extends BroadcastReceiver {
	String	tag	= "TrafficReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			// The work runs in an AsyncTask; goAsync keeps the broadcast, and so the process, alive
			// until the task has saved the traffic.
			new ShutdownTask(goAsync()).execute(context);
		} else if (intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_day") || intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_hour")) {
			if(intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_day")){
				LogHelper.debug2(tag, "day update");
			}
			if(intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_hour")){
				LogHelper.debug2(tag, " 15 update");
			}
			
			Log.d(tag, "start update today traffic "+ intent.getAction());
			// execute returns at once, so the "finish" log means only that the check has been
			// queued, not that it has completed.
			new TrafficUpdateTask("timer update traffic").execute(context);
			Log.d(tag, "finish update today traffic");
		}else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
			Log.d(tag, "connection changed");
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = null;
			NetworkInfo wifiInfo = null;
			// On API 21 and later, the mobile and wifi networks are looked up only to log their
			// connected state; the traffic update below runs at every API level.
			if(Build.VERSION.SDK_INT >=  21){
				Network[] allNetworks = connManager.getAllNetworks();
				for(Network net : allNetworks){
					NetworkInfo info = connManager.getNetworkInfo(net);
					// A network gone since the listing has no info.
					if (info == null) {
						continue;
					}
					int type = info.getType();
					if( type == ConnectivityManager.TYPE_MOBILE){
						
						// If several networks share a type, the last one listed is the one kept.
						mobileInfo = info;
						
					}else if( type == ConnectivityManager.TYPE_WIFI){
						
						wifiInfo = info;
					}
				}
				Log.d(tag, "the number of connection is "+ allNetworks.length);
				if(mobileInfo != null && wifiInfo != null){
					Log.d(tag, "connection changed, mobile:"+mobileInfo.isConnected()+",wifi:"+wifiInfo.isConnected());
				}
			}
			
			new TrafficUpdateTask("connecttion change update traffic").execute(context);
			
		}else if(intent.getAction().equals("jp.velberia.kmsplus.traffic.warn")) {
			
			Log.i(tag, "traffic warn");
			Intent trafficActivitIntent = new Intent(context,TrafficWarningDialog.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
			// activity.
			trafficActivitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// The warning's extras are forwarded unchanged to the dialog; without extras the
			// dialog is started with none.
			Bundle data = intent.getExtras();
			if(data!= null){
				trafficActivitIntent.putExtras(data);
			}
			context.startActivity(trafficActivitIntent);
		}else if(intent.getAction().equals("jp.velberia.kmsplus.traffic.warn.month")) {
			
			Log.i("TrafficReceiver", "traffic warn xxxx month");
			Intent trafficActivitIntent = new Intent(context,TrafficWarningMonthDialog.class);
			trafficActivitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Bundle data = intent.getExtras();
			if(data!= null){
				trafficActivitIntent.putExtras(data);
			}
			context.startActivity(trafficActivitIntent);
		}
	}

	/**
	 * Runs checkTraffic off the main thread; unlike ShutdownTask, it does not call goAsync, so the
	 * broadcast is not held open while it runs.
	 */
	class TrafficUpdateTask extends AsyncTask<Context, Void, Void> {
		String	reason;

		TrafficUpdateTask(String reason) {
			this.reason = reason;
		}

		protected Void updateTraffic(Context... params) {
			LogHelper.debug2(tag, reason + " update traffic");
			// params[0] is the context that onReceive passed to execute.
			TrafficDefenseManager.getInstance(params[0]).checkTraffic();
			return null;
		}

		@Override
		protected Void doInBackground(Context... params) {
			return updateTraffic(params);
		}
	}

	/**
	 * Holds the PendingResult from goAsync and finishes it in onPostExecute once shutdownUpdate
	 * has returned, which releases the broadcast.
	 */
	class ShutdownTask extends AsyncTask<Context, Void, Void> {
		PendingResult	pendingResult;

		ShutdownTask(PendingResult pendingResult) {
			this.pendingResult = pendingResult;
		}

		protected Void updateOnShutdown(Context... params) {
			TrafficDefenseManager.getInstance(params[0]).shutdownUpdate();
			return null;
		}

		@Override
		protected Void doInBackground(Context... params) {
			return updateOnShutdown(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			pendingResult.finish();
		}
	}
}
