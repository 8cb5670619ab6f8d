/*
 * Keeps a push registration token in a private preferences file, together with the app version
 * code it was saved under, and also keeps a flag for whether push is on. register clears the saved
 * token and checks for Play services. If they are missing, push is turned off, which schedules
 * polling through PushPoller. If they are present, a background thread fetches a Firebase instance
 * token, posts it with the edition's analytics id as a form to the push server, and saves it only
 * after the post succeeds. getRegistrationId treats a token saved under another version code as
 * absent.
 */
package jp.velberia.kmsplus.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.velberia.kmsplus.EditionConfig;

public class GcmRegistration {
    /**
     * Returns the saved token, or "" when there is none or when it was saved under a version code
     * other than the current one. For example, a token saved at version 12 and read at version 13
     * gives "".
     */
    public static String getRegistrationId(Context context, String senderId) {
        SharedPreferences prefs = getPreferences(context);
        String regid = prefs.getString("registration_id", "");
        if (!TextUtils.isEmpty(regid)) {
            // Integer.MIN_VALUE is the default, so a token saved without a version never matches a
            // real version code and counts as stale.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if(registeredVersion!=currentVersion) {
                return "";
            }
        }
        return regid;
    }

    /**
     * Rejects devices below API level 8 and devices where the package com.google.android.gms is
     * not installed, by throwing UnsupportedOperationException; getPackageInfo signals a missing
     * package with NameNotFoundException.
     */
    public static void checkDevice(Context context) {
        int version = Build.VERSION.SDK_INT;
        if (version < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + version + ")");
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    /**
     * Writes only when the value changes. The flag defaults to true, so a first call with true
     * does nothing. Turning push off also starts the daily polling alarm, so messages still arrive
     * by polling; turning it on does not cancel that alarm.
     */
    public static void setPushEnabled(Context context, boolean enabled) {
        if (isPushEnabled(context) == enabled) return;
        if (!enabled) {
            PushPoller.schedulePolling(context);
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("gcm_push_available", enabled);
        editor.commit();
    }

    /**
     * Joins the entries as key=value pairs separated by '&', appended as given and in HashMap
     * iteration order; for example, regId=abc and oemid=x give "regId=abc&oemid=x" or the reverse.
     * A bad URL becomes IllegalArgumentException.
     */
    private static void postForm(String url, Map<String, String> params) throws IOException {
        URL loc;
        try {
            loc = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        StringBuilder bodyBuilder = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            bodyBuilder.append(entry.getKey()).append('=').append(entry.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // declared Content-Type.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;

        OutputStream out;
        try {
            conn = (HttpURLConnection) loc.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming needs the exact byte count, so the byte array's length is
            // used, not the string's character count.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Any status other than 200, including other 2xx codes, is reported as an IOException.
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Runs on both success and failure, so the connection is released even when the status
            // check throws.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Returns false when the post fails with an IOException, which covers network errors and
     * non-200 replies.
     */
    public static boolean registerWithServer(String regId) {
        Map<String, String> params = new HashMap<String,String>();
        params.put("regId", regId);
        params.put("oemid", EditionConfig.getAnalyticsId());
        try {
            postForm("https://push-server.example/register.php", params);
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removing the saved token first makes every call fetch and post a fresh token. The token work
     * runs on a new thread because the server post does network I/O, which Android does not allow
     * on the main thread.
     */
    public static void register(final Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("registration_id");
        editor.commit();
        String registrationId = getRegistrationId(context, "");
        Log.d("GCMPush", "start gcm reg: "+registrationId);
        if(!TextUtils.isEmpty(registrationId)) {
            Log.d("GCMPush", "@@@@@111122222 " + registrationId);
            return;
        }
        Log.d("GCMPush", "gcm start check playservice "+registrationId);
        if(!checkPlayServices(context)) {
            setPushEnabled(context, false);
            Log.d("GCMPush", "gcm exit "+registrationId);
            return;
        }
        Log.d("GCMPush", "start gcm thread "+registrationId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchRegistrationToken(context);
            }
        }).start();
    }

    /**
     * Saves the current version code alongside the token, so getRegistrationId can drop the token
     * after an app update.
     */
    public static void storeRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * An empty token returns false and changes nothing. Push is marked enabled before the server
     * post, so it stays enabled even if the post fails, while the token is saved only after a
     * successful post. Any exception turns push off, which also schedules polling.
     */
    public static boolean fetchRegistrationToken(final Context context) {
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            String token = instanceId.getToken();
            Log.d("GCMPush", "get Regid: "+token);
            if(TextUtils.isEmpty(token)) return false;
            setPushEnabled(context, true);
            if(!registerWithServer(token)) return false;
            Log.d("GCMPush", "save regist ");
            storeRegistrationId(context, token);
            return true;
        } catch (Exception e) {
            Log.d("GCMPush", String.valueOf(e.getMessage()));
            setPushEnabled(context, false);
            return false;
        }
    }

    /**
     * Defaults to true, so push counts as enabled until false has been stored.
     */
    public static boolean isPushEnabled(Context context) {
        return getPreferences(context).getBoolean("gcm_push_available", true);
    }

    /**
     * Returns false for any result other than SUCCESS, and for any exception, including the
     * UnsupportedOperationException from checkDevice.
     */
    private static boolean checkPlayServices(final Context context) {
        try {
            Log.d("GCMPush", "gcm check service");
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            Log.d("GCMPush", "gcm check finsih "+resultCode);
            if (resultCode != ConnectionResult.SUCCESS) {
                Log.d("GCMPush", "gcm connect failed "+resultCode);
                return false;
            } else {
                checkDevice(context);
                return true;
            }
        } catch (Exception e) {
            Log.d("GCMPush", String.valueOf(e.getMessage()));
            return false;
        }
    }

    /**
     * Reads this package's own versionCode; a lookup failure is rethrown as an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("パッケージ名が見つかりません : " + e);
        }
    }

    /**
     * All methods here share this one private preferences file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("pre_gcm_push", Context.MODE_PRIVATE);
    }

}
