package common;

import android.app.Activity;
import android.content.Context;

import jp.velberia.kmsplus.AppUtils;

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

	public static void requestOverlayPermission(Activity activity, String message, String packageName, int requestCode) {
		AppUtils.showOverlayPermissionDialog(activity, message, packageName, requestCode);
	}

	// ---- browser ----

	// ---- push ----

}
