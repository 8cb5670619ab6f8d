package common;

import android.content.Context;

import jp.velberia.kmsplus.PreferenceStore;

/**
 * Other-version install and licence state: PreferenceStore's members under the names its callers
 * use.
 */
public class InstallInfo {
    private static InstallInfo instance;
    private final Context context;

    private InstallInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstallInfo getInstance(Context context) {
        if (instance == null) {
            instance = new InstallInfo(context);
        }
        return instance;
    }

    // ---- browser ----

    /** The URL blocker's alarm hours, one bit each; none is set by default. */
    public int getAlarm() {
        return context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE).getInt("vpn_alarm", 0);
    }

    public boolean isPhishingCheckEnabled() {
        return PreferenceStore.getInstance(context).isPhishingSwitchOn();
    }

    // ---- push ----

    public int getInstallDays() {
        return PreferenceStore.getInstance(context).getInstallDayCount();
    }
}
