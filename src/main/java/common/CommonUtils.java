package common;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.NewMainActivity;

/**
 * Other-version helpers; each forwards to the program's own helper where one does the job.
 */
public class CommonUtils {
    // ---- push ----

    public static void goToNextPage(Activity activity) {
        AppUtils.startActivityClearTop(activity, NewMainActivity.class);
        activity.finish();
    }

    public static void showPermissionDialog(Activity activity, String message, int requestCode) {
        AppUtils.showAppDetailsPermissionDialog(activity, message, requestCode);
    }

    /**
     * The same phone number always gives the same id.
     */
    public static String toDeviceId(String phoneNumber) {
        return UUID.nameUUIDFromBytes(phoneNumber.getBytes()).toString();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
