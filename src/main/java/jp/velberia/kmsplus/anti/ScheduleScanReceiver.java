/*
 * Handles the scheduled-scan broadcast by posting a "scanning" notification and then running a
 * scan. When the app is in the foreground an AntiScanner runs with a callback; otherwise a
 * ScheduleScanTask runs a full scan on a new thread. Both paths end by posting a result
 * notification with the danger count. Both notifications go through the same helper call and
 * target AntiScanMainActivity.
 */
package jp.velberia.kmsplus.anti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.NotificationHelper;

public class ScheduleScanReceiver extends BroadcastReceiver {
    public static void showScanNotification(Context context) {
        String title = context.getString(R.string.phone_clear_scanning);
        NotificationHelper.showDefaultNotificationWithFlags(context,
                context.getString(R.string.schedule_scan),
                title,
                new Intent(context, AntiScanMainActivity.class),
                16, 10);
    }

    /**
     * A count of 0 gives the "safe" title; any other count is appended to the "danger" text, so 3
     * gives "<danger text> 3".
     */
    public static void showScanResultNotification(Context context, int dangerCount) {
        String title;

        if (dangerCount == 0) {
            title = context.getString(R.string.schedule_scan_safe);
        } else {
            title = context.getString(R.string.schedule_scan_danger) + " " + dangerCount;
        }

        NotificationHelper.showDefaultNotificationWithFlags(context,
                context.getString(R.string.schedule_scan),
                title,
                new Intent(context, AntiScanMainActivity.class),
                16, 10);
    }

    /**
     * Scan manager that posts the result notification before the base class's own finish handling.
     */
    class ScheduleScanTask extends AntiScanManager {
        public ScheduleScanTask(Context context) {
            super(context);
        }

        @Override
        public void onScanFinish() {
            // The danger count is taken as the number of entries in the manager's cache when the
            // scan finishes.
            int dangerCount = getCache().size();
            showScanResultNotification(context, dangerCount);
            super.onScanFinish();
        }
    }

    /**
     * Runs the full scan on its own thread so onReceive returns at once; only the application
     * context is passed to it.
     */
    private void startBackgroundScan(final Context context) {
        new Thread() {
            @Override
            public void run() {
                ScheduleScanTask task = new ScheduleScanTask(context.getApplicationContext());
                task.runFullScan();
            }
        }.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (!action.equals("jp.velberia.kmsplus.schedule_scan")) return;

        Log.d("ScheduleScanReceiver", "start schedule scan");
        showScanNotification(context);

        // In the foreground the scan runs through AntiScanner and reports through its callback;
        // otherwise it runs in the background through ScheduleScanTask.
        if (AntiUtils.isAppForeground(context)) {
            AntiScanner scanner = new AntiScanner(context, null);
            scanner.setCallback(new AntiScanner.ScanCallback() {
                @Override
                public void onScanResult(Context context, int dangerCount) {
                    showScanResultNotification(context, dangerCount);
                }
            });
            scanner.start();
        } else {
            startBackgroundScan(context.getApplicationContext());
        }
    }
}
