/*
 * Builds a device identifier from the Android ID and the "deviceId" string stored in the
 * "deviceInfo" preferences. getHwid returns that identifier. authorize passes it with a serial to
 * OnlineAuth, and saveAuthState records the outcome in PreferenceStore. authorize and getHwid
 * build the identifier the same way, so a change to one must be copied to the other, or the value
 * sent for checking will differ from the one reported elsewhere.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import jp.kms.auth.OnlineAuth;

public class AuthHelper {
    public static int authorize(Context context, String serial) {

        Log.d("OnlineAuthManager", "auth");
        OnlineAuth _auth = new OnlineAuth();

        String hwid = "";
        String systemId = "";
        String deviceId = "";

        systemId = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); // Androidを示すコード

        SharedPreferences prefs = context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        deviceId = prefs.getString("deviceId", "");

        Log.d("OnlineAuthManager", "phone device id:" + deviceId);

        // The Android ID comes first and the stored device id is appended after it, and either
        // part is skipped when null or empty; e.g. "abc" with "" gives "abc".
        hwid += TextUtils.isEmpty(systemId) ? "" : systemId;
        hwid += TextUtils.isEmpty(deviceId) ? "" : deviceId;

        // This fixed fallback is used only when both parts are empty, so the identifier handed on
        // is never empty.
        if (hwid.equals(""))
            hwid = "123456789";

        // The int from OnlineAuth is returned unchanged; its meaning is defined by that class.
        int result = _auth.onlineauth(context, hwid, "JP-KS-KMS-STD-1000", serial);

        return result;
    }

    public static String getHwid(Context context) {
        Log.d("OnlineAuthManager", "getHwid");

        String hwid = "";
        String systemId = "";
        String deviceId = "";

        systemId = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); // Androidを示すコード

        SharedPreferences prefs = context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        deviceId = prefs.getString("deviceId", "");

        Log.d("OnlineAuthManager", "phone device id:" + deviceId);

        hwid += TextUtils.isEmpty(systemId) ? "" : systemId;
        hwid += TextUtils.isEmpty(deviceId) ? "" : deviceId;

        if (hwid.equals(""))
            hwid = "123456789";

        return hwid;
    }


    /**
     * The serial and its validity flag are always stored, but the auth time is updated only on
     * success, so a failed attempt keeps the last successful timestamp.
     */
    public static void saveAuthState(Context context, String serial, boolean valid) {
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        prefs.setAuthCodeState(valid);
        prefs.setAuthCode(serial);
        if(valid) {
            prefs.setOnlineAuthTime(System.currentTimeMillis());
        }
    }
}
