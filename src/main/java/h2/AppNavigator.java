package h2;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;

import java.util.Locale;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.traffic.TrafficDefenseManager;

/**
 * Other-version helpers; each forwards to the program's own helper that does the job.
 */
public class AppNavigator {
	// ---- applock ----

	// ---- burglar ----
	public static boolean isValidPassword(String password) {
		return password.length() >= 6;
	}

	public static boolean isValidUserId(String userId) {
		return Patterns.EMAIL_ADDRESS.matcher(userId).matches();
	}

	public static String getLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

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

	/** The smallest rect holding every point, at least 1 x 1. */
	public static android.graphics.Rect getBoundingRect(android.graphics.PointF[] points) {
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (android.graphics.PointF p : points) {
			left = Math.min(left, p.x);
			top = Math.min(top, p.y);
			right = Math.max(right, p.x);
			bottom = Math.max(bottom, p.y);
		}
		return new android.graphics.Rect((int) left, (int) top, (int) right + 1, (int) bottom + 1);
	}

	public static boolean isPortrait(android.content.Context context) {
		return context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
	}

}
