package user;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Locale;

import jp.velberia.kmsplus.AppUtils;

/**
 * The user type found at first start (0 unknown, 1 paid, 2 free). requestPaidUserCheck stands in
 * for the paid-user server, a licence check that cannot be had here: it always answers "not paid".
 */
public class UserTypeManager {

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_type", Context.MODE_PRIVATE);
    }

    public static int getUserType(Context context) {
        return prefs(context).getInt("user_type", 0);
    }

    public static void setUserType(Context context, int type) {
        prefs(context).edit().putInt("user_type", type).commit();
    }

    /**
     * The versionCode the user type was found under.
     */
    public static void setVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt("version_code", versionCode).commit();
    }

    /**
     * Null when the phone number cannot be read.
     */
    public static String getPhoneNumber(Context context) {
        String number = AppUtils.getPhoneNumber(context);
        return TextUtils.isEmpty(number) ? null : number;
    }

    /**
     * 1 in Japan, 0 elsewhere (global).
     */
    public static int getRegion(Context context) {
        return "JP".equals(context.getResources().getConfiguration().locale.getCountry()) ? 1 : 0;
    }

    /**
     * The server's answer reaches handler as message what, its text in obj. The stand-in answers
     * status 0 (not a paid user) at once; onFailure is for an unreachable server.
     */
    public static void requestPaidUserCheck(Context context, boolean sendPhoneNumber, int what, Handler handler, Runnable onFailure) {
        handler.obtainMessage(what, "{\"status\":0}").sendToTarget();
    }
}
