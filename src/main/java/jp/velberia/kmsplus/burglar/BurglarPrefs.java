package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Anti-theft settings. Several callers read one value under different names; each name below
 * reads the key its writer writes. The SIM baseline (line number and IMSI at set-up) is kept
 * apart from the safe phone.
 */
public class BurglarPrefs {
    private static final String PREFS = "burglar";

    private static final String KEY_ENABLED = "burglar_enabled";
    private static final String KEY_BURGLAR_PASSWORD = "burglar_password";
    private static final String KEY_UNLOCK_PASSWORD = "unlock_password";
    private static final String KEY_SAFE_PHONE = "safe_phone";
    private static final String KEY_SIM_LOCK = "sim_change_lock";
    private static final String KEY_SIM_NOTIFY = "sim_change_notify";
    private static final String KEY_ALARM = "alarm_enabled";
    private static final String KEY_SMS_REPLY = "sms_reply_enabled";
    private static final String KEY_SIM_PHONE = "sim_phone_number";
    private static final String KEY_SIM_IMSI = "sim_imsi";
    private static final String KEY_SMS_COUNT = "sms_count";
    private static final String KEY_SMS_DATE = "sms_date";
    private static final String KEY_LOCK_SHOWN = "lock_screen_shown";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    private static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    // anti-theft switched on (set-up wizard, settings)
    public static boolean isBurglarOpened(Context context) {
        return getBoolean(context, KEY_ENABLED);
    }

    public static void setBurglarOpened(Context context, boolean value) {
        putBoolean(context, KEY_ENABLED, value);
    }

    public static boolean isBurglarEnabled(Context context) {
        return isBurglarOpened(context);
    }

    public static boolean isEnabled(Context context) {
        return isBurglarOpened(context);
    }

    public static boolean isServiceEnabled(Context context) {
        return isBurglarOpened(context);
    }

    public static void setServiceEnabled(Context context, boolean value) {
        setBurglarOpened(context, value);
    }

    // passwords: the burglar one is sent in commands, the unlock one closes the lock screen
    public static String getBurglarPassword(Context context) {
        return getString(context, KEY_BURGLAR_PASSWORD);
    }

    public static void setBurglarPassword(Context context, String value) {
        putString(context, KEY_BURGLAR_PASSWORD, value);
    }

    public static String getPassword(Context context) {
        return getBurglarPassword(context);
    }

    public static String getUnlockPassword(Context context) {
        return getString(context, KEY_UNLOCK_PASSWORD);
    }

    public static void setUnlockPassword(Context context, String value) {
        putString(context, KEY_UNLOCK_PASSWORD, value);
    }

    // the safe phone: receives the codes and notices, the only sender allowed to destroy/cancel
    public static String getSafePhone(Context context) {
        return getString(context, KEY_SAFE_PHONE);
    }

    public static void setSafePhone(Context context, String value) {
        putString(context, KEY_SAFE_PHONE, value);
    }

    public static String getPhoneNumber(Context context) {
        return getSafePhone(context);
    }

    public static String getNotifyNumber(Context context) {
        return getSafePhone(context);
    }

    // SIM change: lock screen and SMS notice
    public static boolean isLockScreenEnabled(Context context) {
        return getBoolean(context, KEY_SIM_LOCK);
    }

    public static void setLockScreenEnabled(Context context, boolean value) {
        putBoolean(context, KEY_SIM_LOCK, value);
    }

    public static boolean isSimLockEnabled(Context context) {
        return isLockScreenEnabled(context);
    }

    public static boolean isSmsNotifyEnabled(Context context) {
        return getBoolean(context, KEY_SIM_NOTIFY);
    }

    public static void setSmsNotifyEnabled(Context context, boolean value) {
        putBoolean(context, KEY_SIM_NOTIFY, value);
    }

    public static boolean isSimNotifyEnabled(Context context) {
        return isSmsNotifyEnabled(context);
    }

    public static void setAlarmEnabled(Context context, boolean value) {
        putBoolean(context, KEY_ALARM, value);
    }

    public static void setSmsReplyEnabled(Context context, boolean value) {
        putBoolean(context, KEY_SMS_REPLY, value);
    }

    // SIM baseline
    public static String getSavedPhoneNumber(Context context) {
        return getString(context, KEY_SIM_PHONE);
    }

    public static void savePhoneNumber(Context context, String value) {
        putString(context, KEY_SIM_PHONE, value);
    }

    public static String getSavedImsi(Context context) {
        return getString(context, KEY_SIM_IMSI);
    }

    public static void saveImsi(Context context, String value) {
        putString(context, KEY_SIM_IMSI, value);
    }

    // last inbox state seen by BurglarSmsObserver
    public static String getSmsCount(Context context) {
        return getString(context, KEY_SMS_COUNT);
    }

    public static void saveSmsCount(Context context, String value) {
        putString(context, KEY_SMS_COUNT, value);
    }

    public static String getSmsDate(Context context) {
        return getString(context, KEY_SMS_DATE);
    }

    public static void saveSmsDate(Context context, String value) {
        putString(context, KEY_SMS_DATE, value);
    }

    // lock screen up: kept across reboots until the cancel command
    public static boolean isLockScreenShown(Context context) {
        return getBoolean(context, KEY_LOCK_SHOWN);
    }

    public static void setLockScreenShown(Context context, boolean value) {
        putBoolean(context, KEY_LOCK_SHOWN, value);
    }

    public static boolean isLockActive(Context context) {
        return isLockScreenShown(context);
    }

    public static boolean isLockScreenRequired(Context context) {
        return isLockScreenShown(context);
    }
}
