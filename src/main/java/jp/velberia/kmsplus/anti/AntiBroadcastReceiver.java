/*
 * Receives system and in-app broadcasts and routes each action to its own handler. Package
 * installs start an install-time scan, but only when both the install-defense setting and the
 * license check are on. Boot initialises logging, starts the phone-safe service on releases before
 * Android O, and then either shows the burglar lock screen or checks for a SIM change. Screen on
 * and off states are recorded in the preference store. The package-scoped alarm broadcast from
 * sendBurglarAlarm becomes a PhoneSafeService start with an action bundle, and the install-danger
 * broadcast opens DangerAppDialog for the named package.
 */
package jp.velberia.kmsplus.anti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.burglar.BurglarSimChecker;

public class AntiBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = AntiBroadcastReceiver.class.getSimpleName();

    private void startPhoneSafeService(Context ctx) {

        Intent i = new Intent(ctx, PhoneSafeService.class);

        ctx.startService(i);

    }

    /**
     * Builds the alarm broadcast that onReceive turns into a PhoneSafeService request. Exactly one
     * of the start or stop extras is set, so a broadcast from this method never carries both.
     */
    public static void sendBurglarAlarm(Context context, boolean start) {

        Intent i = new Intent("jp.velberia.kmsplus.burglar.alarm");

        if (start) {

            i.putExtra("start", true);
        } else {

            i.putExtra("stop", true);
        }

        // Setting the package delivers the broadcast only to components of this app.
        i.setPackage(context.getPackageName());

        context.sendBroadcast(i);

    }

    @Override
    public void onReceive(Context ctx, Intent i) {

        // A null intent or a null action returns early, because the equals chain below calls
        // methods on action.
        if (i == null) {

            return;
        }

        String action = i.getAction();
        if (action == null) {

            return;
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {

            // Both the install-defense switch and the license must be on. If either is off, the
            // installed package is not scanned.
            if (!PreferenceStore.getInstance(ctx).isAppInstallDefense()) {

                return;
            }

            if (!PreferenceStore.getInstance(ctx).isLicensed()) {

                return;
            }

            AntiScanInstallDefense installDefense = new AntiScanInstallDefense(ctx);

            // getDataString carries the package URI of the newly added app.
            installDefense.startScan(i.getDataString());

        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            LogHelper.initLogger();
            LogHelper.debug2("boot", "start");

            // Only releases before O start the service from the boot broadcast; on O and later
            // this step is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startPhoneSafeService(ctx);
            }

            // A required lock screen takes precedence, and the SIM-change check is skipped on that
            // boot. NEW_TASK is needed because a receiver's context has no activity task.
            if (BurglarPrefs.isLockScreenRequired(ctx)) {

                Log.d(TAG, "need lock screen");

                Intent lockScreen = new Intent(ctx, BurglarLockScreenActivity.class);
                lockScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ctx.startActivity(lockScreen);

            } else {

                BurglarSimChecker.checkSimChange(ctx);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

            PreferenceStore.getInstance(ctx).setScreen(false);

        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

            PreferenceStore.getInstance(ctx).setScreen(true);

        } else if (action.equals("jp.velberia.kmsplus.burglar.alarm")) {


            Intent service = new Intent(ctx, PhoneSafeService.class);

            Bundle bundle = new Bundle();

            bundle.putString("action", "burglar_alarm");

            // The start and stop extras are copied independently, so an intent carrying both
            // passes both to the service.
            if (i.getBooleanExtra("start", false)) {

                bundle.putBoolean("start", true);
            }

            if (i.getBooleanExtra("stop", false)) {

                bundle.putBoolean("stop", true);
            }

            service.putExtras(bundle);

            ctx.startService(service);

        } else if (action.equals("jp.velberia.kmsplus.install.danger")) {

            String packageName = i.getStringExtra("packageName");

            Intent dialog = new Intent(ctx, DangerAppDialog.class);
            dialog.putExtra("packageName", packageName);
            // NEW_TASK is required to start an activity from a receiver's context.
            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(dialog);
        }


    }

}
