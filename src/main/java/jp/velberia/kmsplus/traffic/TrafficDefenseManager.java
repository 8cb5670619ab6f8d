/*
 * Measures device mobile and Wi‑Fi traffic with TrafficStats and keeps running baselines in the
 * "traffic" preferences. Each increase is added to the daily totals in the traffic database, and a
 * warning is raised when day or month limits from TrafficPrefs are reached. One process-wide
 * instance is used. scheduleAlarms sets repeating alarms that deliver an intent to
 * TrafficReceiver. checkTraffic runs one pass: a new-month reset, device totals, per-app totals
 * through TrafficAppCollector, then checkLimits. shutdownUpdate runs a last pass and blocks later
 * ones. Counters are kept in kilobytes and turned into megabytes for limits and display.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Calendar;
import java.util.HashMap;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.anti.AntiUtils;

public class TrafficDefenseManager {

	private Context context=null;
	private static TrafficDefenseManager instance = null;
	/**
	 * Holds the mobile link state seen at the end of the previous pass. It is passed to
	 * TrafficAppCollector as isLastTrafficEstablish, so per-app totals grow only when mobile data
	 * was up before the current pass.
	 */
	private boolean connected = false;
	/**
	 * Guards only the check-and-set of running; checkTraffic clears the flag without holding it.
	 */
	private static Object lock = new Object();
	private NetworkInfo wifiInfo;
	private int notificationId = -1; 
	String tag = "TrafficDefenseManager";
	/**
	 * shutdown is cleared by the constructor and set by shutdownUpdate, after which checkTraffic
	 * returns at once. running keeps two checkTraffic passes from overlapping.
	 */
	boolean shutdown = true;
	boolean running = false;

	private TrafficDefenseManager(Context ctx) {
		context = ctx;


		shutdown = false;
		running = false;
		connected = isMobileConnected();
		
		ConnectivityManager connManager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		// wifiInfo is only logged here.
		wifiInfo=findWifiInfo(connManager);
		if(wifiInfo!=null){
			Log.d(tag,"connection , wifiInfo:wifi:"+wifiInfo.isConnected());
		}else{
			Log.d(tag,"connection , wifiInfo is null");
		}
		
	}

	private NetworkInfo findWifiInfo(ConnectivityManager connMgr) {  
        
		// Networks are enumerated only on API 21 and later; older versions always get null.
		if (Build.VERSION.SDK_INT >= 21){
			for(Network network: connMgr.getAllNetworks()){
				NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
				if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {  
					return networkInfo;
				}  
			} 
		}
		
        return null;  
 
	
	}  
	
	/**
	 * The first context passed is kept for the life of the process; later arguments are ignored.
	 */
	public static synchronized TrafficDefenseManager getInstance(Context ctx) {
		if (null == instance) {
			instance = new TrafficDefenseManager(ctx);
		}
		return instance;
	}

	private NetworkInfo findMobileInfo(ConnectivityManager connManager) {
		// Like findWifiInfo, this returns null below API 21, so isMobileConnected reports false
		// there.
		if (Build.VERSION.SDK_INT >= 21){
			for(Network network: connManager.getAllNetworks()){
				NetworkInfo networkInfo = connManager.getNetworkInfo(network);
				if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					return networkInfo;
				}  
			} 
		}
		
        return null; 
	}

	/**
	 * Used by shutdownUpdate. It applies the same baseline rules as the mobile part of
	 * updateWifiTraffic, but without the Wi‑Fi check or the monthly reset.
	 */
	private void updateMobileTraffic(boolean firstUpdate) {
		double curTraffic = getMobileTraffic();
		double lastTraffic = getLastTraffic();
		if (firstUpdate) {
			saveLastTraffic(curTraffic);
		} else {
			// A counter below the baseline adds nothing. On API 21+ a zero reading keeps the old
			// baseline; otherwise the lower reading becomes the new baseline.
			if (curTraffic < lastTraffic) {
				if ((Build.VERSION.SDK_INT > 20) && (curTraffic == 0)) {
					LogHelper.debug2(tag," shutdown exe here");
				} else {
					saveLastTraffic(curTraffic);
					LogHelper.debug2(tag," shutdown  update last traffic:" + curTraffic);
				}
			} else {
				// now save to db
				TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
				TrafficDbHelper dbHelper = manager.acquire();
				// Only the growth is stored: a baseline of 1200.0 KB and a counter of 1500.0 KB
				// add 300.0.
				dbHelper.saveDailyTraffic(curTraffic - lastTraffic);
				manager.release();
		
				saveLastTraffic(curTraffic);
			}
		}
	}
	/**
	 * Clears all stored traffic and returns true only when every condition holds: the installed
	 * version code equals the constant, PreferenceStore reports its first-run flag, the stored
	 * "month" value is 1, the current year matches the fixed year, and the edition is one of those
	 * listed. Every other case returns false without changes, including a failed package lookup.
	 */
	private boolean checkMonthlyReset(Context context) {
		PackageInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if (appInfo != null && appInfo.versionCode == 4000303) {
			PreferenceStore pstore = PreferenceStore
					.getInstance(context);
			if (pstore.isFirstRunForTwoMonthBug() == false) {
				return false;
			}
			SharedPreferences sp = this.context
					.getSharedPreferences("traffic", Context.MODE_PRIVATE);
			Calendar now = Calendar.getInstance();
			int lastDay = sp.getInt("month", -1);
			int currDay = now.get(Calendar.YEAR);
			if (lastDay == 1 && currDay == 2015) {
				if (EditionConfig.isEdition104()
						|| EditionConfig.isPrimaryEdition()
						|| EditionConfig.isEdition101Or102()
						|| EditionConfig.edition == 103
						|| EditionConfig.edition == 107
						|| EditionConfig.edition == 105) {
					TrafficManager manager = TrafficManager.getInstance(this.context.getApplicationContext());
					TrafficDbHelper dbHelper = manager.acquire();
					dbHelper.clearAll();
					manager.release();
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}


	private String formatTraffic(double traffic) {
		// Input is in megabytes: 2048.0 gives "2.00GB" and 512.5 gives "512.50MB".
		if (traffic > 1024) {
			return String.format("%.2fGB", traffic / 1024);
		}
		return String.format("%.2fMB", traffic);
	}


	/**
	 * Despite the name, this records mobile traffic; the Wi‑Fi counter is used to decide whether
	 * this pass records anything at all.
	 */
	private void updateWifiTraffic(boolean is_first_update) {
		double curTraffic = getMobileTraffic();
		double lastTraffic = getLastTraffic();

		if (is_first_update) {// 如果第一次更新，只更新最后一项为现在的值，不需要相减做运算
			LogHelper.debug2(tag,"isFirstUpdate,curTraffic " + curTraffic);
			saveLastTraffic(curTraffic);
		} else {
			checkMonthlyReset(context);

			// ///////////update  wifi/////////////////////

			double curWifiTraffic = getWifiTraffic();
			double lastWifiTraffic = getLastWifiTraffic();
			// A stored Wi‑Fi baseline of 0 counts as unset; the current value is only saved below.
			if (lastWifiTraffic == 0) {// save init wifi traffic
				LogHelper.debug2(tag,"init wifi traffic:" + curWifiTraffic);
			} else if (curWifiTraffic < lastWifiTraffic) {
				LogHelper.debug2(tag,
						"5.0 exception return: curWifiTraffic:"
								+ curWifiTraffic + ",lastWifiTraffic:"
								+ getLastWifiTraffic() + ",update traffic:"
								+ curTraffic);
				// A Wi‑Fi counter below its baseline makes the pass record nothing: both baselines
				// move to the current readings and the method returns.
				saveLastTraffic(curTraffic);
				saveLastWifiTraffic(curWifiTraffic);

				return;
			} else {
				LogHelper.debug2(tag,"update last wifi traffic:" + curWifiTraffic);
			}

			//update last wifi traffic
			saveLastWifiTraffic(curWifiTraffic);

			// ////////////////update  mobile//////////////////
			if (curTraffic < lastTraffic) {
				LogHelper.debug2(tag,"exption,cur traffic:" + curTraffic +",last traffic:"+lastTraffic);
				// On API 21+ a mobile reading under 1024 KB keeps the old baseline; otherwise the
				// lower reading becomes the new baseline. Neither branch adds traffic.
				if ((Build.VERSION.SDK_INT > 20) && (curTraffic < 1024)) {
					Log.d(tag,"exe here");
				} else {
					saveLastTraffic(curTraffic);
					Log.d(tag,"update last traffic:" + curTraffic);
				}
			} else {
				// now save to db
				double todayTraffic = curTraffic - lastTraffic;
				LogHelper.debug2(tag,"curTraffic:" + curTraffic +",lastTraffic" + lastTraffic + ",add traffic:"+todayTraffic);
				TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
				TrafficDbHelper dbHelper = manager.acquire();
				// The increase since the baseline goes to the daily table, then the baseline moves
				// up, so each kilobyte is counted once.
				dbHelper.saveDailyTraffic(todayTraffic);
				manager.release();
		
				saveLastTraffic(curTraffic);
			}
		}
	}


	/**
	 * Returns mobile rx plus tx in KB, with an unsupported counter (-1) counted as 0. The total
	 * counters feed only the debug log, where Wi‑Fi is shown as total minus mobile.
	 */
	private double getMobileTraffic() {
        long mobileTxBytes, mobileRxBytes;
        mobileTxBytes = TrafficStats.getMobileTxBytes();
        if (-1 == mobileTxBytes) {
            mobileTxBytes = 0;
        }

        mobileRxBytes = TrafficStats.getMobileRxBytes();
        if (-1 == mobileRxBytes) {
            mobileRxBytes = 0;
        }
        long allTxByets, allRxBytes;
        allTxByets = TrafficStats.getTotalTxBytes();
        if (-1 == allTxByets) {
            allTxByets = 0;
        }


        allRxBytes = TrafficStats.getTotalRxBytes();
        if (-1 == allRxBytes) {
            allRxBytes = 0;
        }

        LogHelper.debug2("traffic", String.format("mobile_tx:%fkb, mobile_rx:%fkb, wifi_tx:%fkb, wifi_rx:%fkb",
                mobileTxBytes/1024.0, mobileRxBytes/1024.0,
                (allTxByets-mobileTxBytes)/1024.0, (allRxBytes-mobileRxBytes)/1024.0));
        return (mobileRxBytes + mobileTxBytes)/1024.0;
	}

	public double getWifiTraffic() {
        long mobileTxBytes, mobileRxBytes;
        mobileTxBytes = TrafficStats.getMobileTxBytes();
        if (-1 == mobileTxBytes) {
            mobileTxBytes = 0;
        }

        mobileRxBytes = TrafficStats.getMobileRxBytes();
        if (-1 == mobileRxBytes) {
            mobileRxBytes = 0;
        }
        long allTxByets, allRxBytes;
        allTxByets = TrafficStats.getTotalTxBytes();
        if (-1 == allTxByets) {
            allTxByets = 0;
        }


        allRxBytes = TrafficStats.getTotalRxBytes();
        if (-1 == allRxBytes) {
            allRxBytes = 0;
        }


        // Integer division is applied per direction before conversion to double, so remainders are
        // dropped: 1500 tx bytes and 600 rx bytes beyond mobile give 1 + 0 = 1.0.
        return (allTxByets - mobileTxBytes) / 1024 + (allRxBytes - mobileRxBytes) / 1024;
	}

	private double getLastTraffic() {
		SharedPreferences sp = context.getSharedPreferences("traffic",
				Context.MODE_PRIVATE);
		// Baselines are kept as floats in the "traffic" preferences; 0.0 is returned before the
		// first save.
		return sp.getFloat("lastTraffic", 0.0f);
	}

	private double getLastWifiTraffic() {
		SharedPreferences sp = context.getSharedPreferences("traffic",
				Context.MODE_PRIVATE);
		return sp.getFloat("lastWifiTraffic", 0.0f);
	}

	public void saveLastTraffic(double lastTraffic) {
		SharedPreferences sp = context.getSharedPreferences("traffic",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("lastTraffic", (float) lastTraffic);
		// commit writes synchronously, so the baseline is stored before the caller goes on.
		editor.commit();
	}

	public boolean isWifiAvailable(){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Checks only that the Wi‑Fi service exists, not whether Wi‑Fi is on.
		if(null==wifiManager){
			return false;
		}
		return true;
	}

	public boolean setWifiEnabled2(boolean enabled){
		try{
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// true reports only that the call did not throw.
			wifiManager.setWifiEnabled(enabled);
			return true;
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	public void saveLastWifiTraffic(double lastWifiTraffic) {
		SharedPreferences sp = context.getSharedPreferences("traffic",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("lastWifiTraffic", (float) lastWifiTraffic);
		editor.commit();
	}

	public boolean isWifiEnabled() {
		try{
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// A Wi‑Fi state of enabling also counts as enabled.
			return (wifiManager.isWifiEnabled() || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	public boolean isMobileConnected() {
		try{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = findMobileInfo(connManager);
			if(mobileInfo==null){
				return false;
			}
			NetworkInfo.State state = mobileInfo.getState();
			// A connecting link also counts as connected.
			if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
				return true;
			}
			return false;
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}


	}

	public void openWifiSettings() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// Required to start an activity from a non-Activity context such as the one this instance
		// holds.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public TrafficSnapshot getTrafficSnapshot() {
		TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
		TrafficDbHelper dbHelper = manager.acquire();
		TrafficSnapshot snapshot = dbHelper.loadMonthTotal();
		manager.release();
		
		return snapshot;
	}

	public Double[] getDailyTrafficHistory() {
		TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
		TrafficDbHelper dbHelper = manager.acquire();
		Double[] trafficArray = dbHelper.loadDailyUsage();
		manager.release();
		
		return trafficArray;
	}

	public HashMap<String, TrafficRecord> getAppTrafficMap() {
		TrafficAppCollector collector = new TrafficAppCollector(context);
		return collector.getTrafficMap();
	}


	public void checkTraffic() {
		// The early returns come before running is set, so they need no reset.
		if(EditionConfig.isEdition108())	return;
		if (shutdown) {
			return;
		}
		synchronized (lock) {
			if (running) {
				LogHelper.debug2(tag,"is running return");
				return;
			}
			running=true;
			LogHelper.debug2(tag,"not run , enter");
		}
        // At a new month, all stored traffic is cleared and the base traffic is set to 0 before
        // counting.
        if (TrafficPrefs.isNewMonth(context)) {
        	TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
        	TrafficDbHelper dbHelper = manager.acquire();
        	dbHelper.clearAll();
        	manager.release();

        	TrafficPrefs.saveCurrentMonth(context);
        	TrafficPrefs.setBaseTraffic(context, 0);
        }
        // On API 21+ a zero mobile counter skips all counting: only limits are checked, and
        // running is cleared before returning.
        if (Build.VERSION.SDK_INT > 20) {
            double curTraffic = getMobileTraffic();
            if (curTraffic == 0) {
                checkLimits();
                LogHelper.debug2(tag, "after android 5.0 and getCurrentMobileTraffic()==0 return");
                running = false;
                return;
            }
        }
        // isFirstUpdate consumes the stored flag, so it is read once and shared by the device and
        // per-app updates.
        boolean firstUpdate = isFirstUpdate();
		updateWifiTraffic(firstUpdate);
		TrafficAppCollector collector = new TrafficAppCollector(context);
		// connected still holds the state from the previous pass here; it is refreshed only after
		// counting.
		collector.updateAppTraffic(firstUpdate, connected);
		checkLimits();
		connected = isMobileConnected();
		running = false;
		LogHelper.debug2(tag,"finish run");
    }

    public void shutdownUpdate() {
		LogHelper.info2(tag, "shutdown update traffic");
		// Set first so that any later checkTraffic returns at once.
		shutdown=true;
		boolean firstUpdate = isFirstUpdate();
		updateMobileTraffic(firstUpdate);
		TrafficAppCollector collector = new TrafficAppCollector(context);
		collector.updateAppTraffic(firstUpdate, connected);
		checkLimits();
		connected = isMobileConnected();
		// The -1 baseline is saved last. The next non-first pass subtracts it, so a reading of
		// 500.0 then adds 501.0.
		resetLastTraffic();
		LogHelper.info2(tag, "shutdown update traffic finish");
    }

	@SuppressLint("SimpleDateFormat")
	public void scheduleAlarms() {
		// Both alarms carry the same intent: one repeats every 15 minutes from now, the other
		// every 24 hours from 23:55 today.
		Intent intent = new Intent(context, TrafficReceiver.class);
		AntiUtils.setRepeatingAlarm(context,
				"jp.velberia.kmsplus.traffic.update_traffic_hour",
				System.currentTimeMillis(),15 * 60 * 1000,
				intent);
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, (60 - 5));
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		AntiUtils.setRepeatingAlarm(context,
				"jp.velberia.kmsplus.traffic.update_traffic_day",
				now.getTimeInMillis(),24 * 60 * 60 * 1000,
				intent);
	}

	public void resetLastTraffic() {
		saveLastTraffic(-1);
	}

	public boolean isFirstUpdate() {
		SharedPreferences sp = context.getSharedPreferences(
				"traffic", Context.MODE_PRIVATE);
		// Returns true until the first call writes false; every later call returns false.
		boolean isFirst = sp.getBoolean("first_update", true);

        SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("first_update", false);
		editor.commit();
		return isFirst;
	}

	/**
	 * Values behind the last notification posted. checkLimits compares them to skip reposting an
	 * unchanged one, and cancelNotification resets lastRemaining.
	 */
	private double lastRemaining = -80000;
	private double lastTodayTraffic = -40000;
	private long lastDayLimit = -1000;

	protected synchronized void checkLimits() {
		TrafficSnapshot snapshot = getTrafficSnapshot();
		// Snapshot values are in KB and become MB here, for example 51200 KB gives 50.0.
		double todayTraffic = snapshot.todayKilobytes / 1024.0;
		double totalTraffic = snapshot.monthKilobytes / 1024.0;
		double monthLimit = TrafficPrefs.getMonthTraffic(context);
		double buffer = TrafficPrefs.getBaseTraffic(context);
		long dayLimit = TrafficPrefs.getDayLimitTraffic(context);
				
		// The day-limit dialog opens only for edition 104 and only when TrafficPrefs.shouldWarn
		// allows kind 2.
		if (todayTraffic >= dayLimit
				&& TrafficPrefs.shouldWarn(context, 2)
				&& EditionConfig.isEdition104()) {
			Intent dialogIntent = new Intent();
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.setClass(context, TrafficWarningDialog.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("daylimit", true);
			bundle.putDouble("todaytrafic", todayTraffic);
			bundle.putLong("daylimittrafic", dayLimit);
			dialogIntent.putExtras(bundle);
			context.startActivity(dialogIntent);
		}

		// remaining is in MB: a limit of 1000, use of 600 and a buffer of 100 give 300. Zero or
		// below opens the month dialog when shouldWarn allows kind 1.
		double remaining = monthLimit - totalTraffic - buffer;
		if (remaining <= 0
				&& TrafficPrefs.shouldWarn(context, 1)) {
			Intent dialogIntent = new Intent();
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.setClass(context, TrafficWarningMonthDialog.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("daylimit", false);
			bundle.putDouble("monthTraffic", totalTraffic);
			bundle.putDouble("baseTraffic", buffer);
			bundle.putDouble("maxTraffic", monthLimit);
			dialogIntent.putExtras(bundle);
			context.startActivity(dialogIntent);
		}

		if (TrafficPrefs.isTrafficNotification(context)
				&& PreferenceStore.getInstance(context).isLicensed()) {
			
			// For editions 300 and 321 outside the trial and without an auth code, the
			// notification is cancelled and nothing is posted. If the cancel throws, posting goes
			// on.
			if(EditionConfig.isEdition300()|| EditionConfig.isEdition321()){
				if (!PreferenceStore.getInstance(context).isWithinTrial()){
					if (!PreferenceStore.getInstance(context).isAuthCodeState()){
						try {
							NotificationHelper.cancelNotification(context, notificationId);
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			// The notification counts as unchanged when remaining, today's traffic and the day
			// limit all equal the cached values; otherwise the cache is updated.
			if (0 != notificationId && lastRemaining == remaining
					&& lastTodayTraffic == todayTraffic
					&& lastDayLimit == dayLimit) {
				LogHelper.debug2(tag,"notif return");
				// On API 20 and below an unchanged notification is not reposted; later versions
				// fall through and post it again.
				if (Build.VERSION.SDK_INT <= 20) {
					return;
				}
			} else {
				lastRemaining = remaining;
				lastTodayTraffic = todayTraffic;
				lastDayLimit = dayLimit;
			}
			LogHelper.debug2(tag,"notif continue");
			String title = context.getString(R.string.title_net_traffic_defense);

			String message = "";
			if(!EditionConfig.isEdition104()){
				message = String.format(
					context.getString(R.string.traffic_notification_message),
					formatTraffic(todayTraffic), formatTraffic(remaining));
			}else {
				// Edition 104 gets raw MB numbers joined by "|" instead of the formatted message.
				message = todayTraffic + "|" + totalTraffic;
			}
			Intent intent = new Intent();
			intent.setClassName(context,
					"jp.velberia.kmsplus.traffic.TrafficDefenseActivity");
			// -1 means nothing has been posted yet, so id 0 is passed. The returned id is kept so
			// later calls update the same notification.
			notificationId = -1 == notificationId ? NotificationHelper
					.showDefaultNotificationWithFlags(context, title, message,
							intent, 34, 0)
					: NotificationHelper.showDefaultNotificationWithFlags(
							context, title, message, intent,
							34, notificationId);
		}
	}

	protected void cancelNotification() {
		// Resets lastRemaining to -1000 and notificationId to -1, so the next checkLimits posts a
		// new notification.
		if(-1!=notificationId){
			NotificationHelper.cancelNotification(context, notificationId);
			lastRemaining = -1000;
			notificationId = -1;
		}
	}

	/**
	 * Unlike checkLimits, this returns kilobytes.
	 */
	public double getRemainingTraffic() {
		TrafficSnapshot snapshot = getTrafficSnapshot();
		double usage = snapshot.monthKilobytes;
		double monthLimit = TrafficPrefs.getMonthTraffic(context);
		double buffer = TrafficPrefs.getBaseTraffic(context);
		// Limit and buffer are scaled by 1024 to match monthKilobytes: limit 1000, buffer 100, usage
		// 512,000 gives 1,024,000 - 512,000 - 102,400 = 409,600.
		double remaining = monthLimit * 1024 - usage - buffer * 1024;
		return remaining;
	}

}
