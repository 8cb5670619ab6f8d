package common;

import android.app.Activity;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.NewMainActivity;

/**
 * Other-version helpers.
 */
public class CommonUtils {
    // ---- browser ----

    /** The URL blocker's alarm hours are kept as bits: the hour is the bit's position. */
    public static int bitToHour(int bit) {
        return Integer.numberOfTrailingZeros(bit);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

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
