package h2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

	public static void openMainScreen(Context context) {
		Intent intent = new Intent(context, jp.velberia.kmsplus.burglar.BurglarMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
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
	/**
	 * The phishing check server. The system property "phish.server" points it at the local
	 * stand-in on this machine.
	 */
	public static String apiServer = System.getProperty("phish.server", "http://localhost:8765");
	public static String appKey = "safebrowser";
	public static String signKey = "safebrowser-sign";

	public static boolean isValidUrl(String url) {
		return Patterns.WEB_URL.matcher(url).matches();
	}

	public static boolean isUrl(String text) {
		return isValidUrl(text);
	}

	public static void showMessageDialog(Activity activity, String title, String message) {
		AppUtils.showMessageDialog(activity, title, message);
	}

	/** Asks the launcher to pin a shortcut that opens target. */
	public static void addShortcut(Context context, Class<?> target, String name) {
		androidx.core.content.pm.ShortcutInfoCompat shortcut = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, target.getName())
				.setShortLabel(name)
				.setIcon(androidx.core.graphics.drawable.IconCompat.createWithResource(context, com.ikingsoftjp.mguardprooem12.R.drawable.ic_launcher))
				.setIntent(new android.content.Intent(context, target).setAction(android.content.Intent.ACTION_MAIN))
				.build();
		androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
	}

	/** The launcher broadcast that adds a shortcut before API 26. */
	public static void addLegacyShortcut(Context context, Class<?> target, String name) {
		android.content.Intent shortcut = new android.content.Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(android.content.Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(android.content.Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				android.content.Intent.ShortcutIconResource.fromContext(context, com.ikingsoftjp.mguardprooem12.R.drawable.ic_launcher));
		shortcut.putExtra(android.content.Intent.EXTRA_SHORTCUT_INTENT,
				new android.content.Intent(context, target).setAction(android.content.Intent.ACTION_MAIN));
		context.sendBroadcast(shortcut);
	}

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
