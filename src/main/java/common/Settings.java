package common;

import android.content.Context;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.PreferenceStore;

/**
 * Other-version licence settings of the URL blocker: the serial and online-auth state are
 * PreferenceStore's; the blocker's own state is kept beside them.
 */
public class Settings {
    private static Settings instance;
    private final Context context;

    private Settings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    private PreferenceStore store() {
        return PreferenceStore.getInstance(context);
    }

    public String getAuthCode() {
        return store().getAuthCode();
    }

    /** True while no online auth has been done in the last ten days. */
    public boolean checkNeedOnlineAuth() {
        return store().isOnlineAuthExpired();
    }

    public boolean checkOnlineAuthState() {
        return store().isAuthCodeState();
    }

    /** The editions whose protection service does no online auth (as PhoneSafeService decides). */
    public boolean isOnlineAuthSkipped() {
        return !(EditionConfig.isMainEdition() || EditionConfig.isEdition100s()
                || EditionConfig.isEdition200sExcept215());
    }

    /** No valid serial and the trial is over. */
    public boolean isAuthExpired() {
        return !store().isAuthCodeState() && !store().isWithinTrial();
    }

    public void setVpnServiceRunning(boolean running) {
        context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE).edit()
                .putBoolean("vpn_service_running", running).commit();
    }

    public long getLastOnlineCheckTime() {
        return context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE).getLong("vpn_online_check_time", 0);
    }

    public void setLastOnlineCheckTime(long time) {
        context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE).edit()
                .putLong("vpn_online_check_time", time).commit();
    }

    // ---- push ----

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
}
