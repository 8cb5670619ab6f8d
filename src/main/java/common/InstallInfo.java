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

    // ---- push ----

    public int getInstallDays() {
        return PreferenceStore.getInstance(context).getInstallDayCount();
    }
}
