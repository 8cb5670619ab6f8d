/*
 * Turns the blue-light filter on or off in response to two broadcast actions, but only while the
 * schedule is enabled in BlueLightCutPrefs; otherwise every broadcast is ignored. The "schedule"
 * action keeps the stored mode, or NightTimeMode if it is empty, sets intensity 0.25 and starts
 * BlueLightCutService. The other action clears the pending mode and mode, sets intensity -1 and
 * stops the service.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import n2.BlueLightCutPrefs;

public class BlueLightCutScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BlueLightCutReceiver", "received bluelight broadcast");
        if (BlueLightCutPrefs.isEnabled(context)) {
            if ( intent.getAction().equals("jp.velberia.kmsplus.bluelightcut.schedule") ) {
                Log.d("BlueLightCutReceiver", "turn on bluelight");
                // mode
                String mode = BlueLightCutPrefs.getMode(context);
                // An empty stored mode falls back to NightTimeMode and is written back, so later
                // reads see the same value.
                if ( mode.equals("") ){
                    mode = "NightTimeMode";
                }
                BlueLightCutPrefs.setMode(context, mode);
                // light strength
                BlueLightCutPrefs.setIntensity(context, 0.25F);
                // open filter
                context.startService(new Intent(context, BlueLightCutService.class));
            }
            else if ( intent.getAction().equals("jp.velberia.kmsplus.bluelightcut") ){
                Log.d("BlueLightCutReceiver", "turn off bluelight");
                BlueLightCutPrefs.setPendingMode(context, "");
                // mode
                BlueLightCutPrefs.setMode(context, "");
                // light strength
                BlueLightCutPrefs.setIntensity(context, -1.0F);
                // close filter
                context.stopService(new Intent(context, BlueLightCutService.class));
            }
        }
    }
}
