package h2;

import android.app.Activity;
import android.content.Context;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.traffic.TrafficDefenseManager;

/**
 * Other-version helpers; each forwards to the program's own helper that does the job.
 */
public class AppNavigator {
	// ---- applock ----

	// ---- burglar ----

	// ---- traffic ----
	public static boolean hasOverlayPermission(Context context) {
		return AppUtils.canDrawOverlays(context);
	}

	public static void requestPermission(Activity activity, String message, String packageName, int requestCode) {
		AppUtils.showOverlayPermissionDialog(activity, message, packageName, requestCode);
	}

	public static void startTrafficMonitor(Context context) {
		TrafficDefenseManager.getInstance(context).scheduleAlarms();
	}

	// ---- browser ----

	// ---- push ----

}
