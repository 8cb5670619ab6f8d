package common;

import android.content.Context;

import jp.velberia.kmsplus.PreferenceStore;

/**
 * Other-version settings: the serial and online-auth state are PreferenceStore's; the user-type
 * and access flags are kept beside them.
 */
public class AppSettings {
    private static AppSettings instance;
    private final Context context;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    private void putBoolean(String key, boolean value) {
        context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public void setPaidUser(boolean paid) {
        putBoolean("paid_user", paid);
    }

    public void setFreeUser(boolean free) {
        putBoolean("free_user", free);
    }

    public void setAccessAccepted(boolean accepted) {
        putBoolean("access_accepted", accepted);
    }

    public String getSerialCode() {
        return PreferenceStore.getInstance(context).getAuthCode();
    }

    /**
     * True while no online auth has been done in the last ten days.
     */
    public boolean checkNeedOnlineAuth() {
        return PreferenceStore.getInstance(context).isOnlineAuthExpired();
    }

    public boolean isOnlineAuthDone() {
        return PreferenceStore.getInstance(context).isAuthCodeState();
    }
}
