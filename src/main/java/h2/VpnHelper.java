package h2;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * The URL blocker's VPN as the system handles it.
 */
public class VpnHelper {

    /**
     * Turning the VPN on and off by itself is the system's always-on VPN setting: opens the
     * system's VPN settings.
     */
    public static void openAutoOnOff(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
    }
}
