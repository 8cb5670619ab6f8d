/*
 * Polls the foreground app every 1.5 seconds on a background thread. It opens the lock screen
 * whenever the settings app is on top while BurglarPrefs reports the lock as active. start
 * launches the thread at most once per instance, and stop sets the flag the loop checks. Android
 * API 21 and later use ForegroundAppDetector; older versions read the running task list.
 */
package jp.velberia.kmsplus.burglar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

import jp.velberia.kmsplus.appLock.ForegroundAppDetector;

public class BurglarTopActivityMonitor {
    private ActivityManager activityManager;
    /**
     * Static and shared by all instances; its value is sent as "pkg" in each lock screen intent.
     */
    public static String lockedPackage = new String();
    private Context context;
    private boolean stopped = false;
    private final String TAG = "BurglarService";
    private boolean running = false;

    Thread checkThread = new Thread(new Runnable() {

        @Override
        public void run() {
            checkTopActivity();
        }
    });

    public BurglarTopActivityMonitor(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the instance lock for the thread's whole life and checks stopped once per pass.
     */
    private synchronized void checkTopActivity() {

        context.getPackageName();
        Log.d(TAG, "start check top activity");
        while (!stopped) {
            pause(1500);
            String topPkg = getTopPackage();

            if (topPkg != null && !topPkg.trim().equals("")) {
                Log.d(TAG, "topPkg:" + topPkg);
            }


            // Relaunches the lock screen on every pass while settings stays on top, which is
            // roughly every 1.5 seconds.
            if ("com.android.settings".equals(topPkg) && BurglarPrefs.isLockActive(context)) {
                Log.d(TAG, "move to lockScreen!!");
                launchLockScreen();
            }
        }
    }

    private void launchLockScreen() {

        Intent i = new Intent();
        // NEW_TASK is required to start an activity from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setClassName(context.getPackageName(), "jp.velberia.kmsplus.burglar.BurglarLockScreenActivity");
        i.putExtra("pkg", lockedPackage);
        context.startActivity(i);
    }

    private String getTopPackage() {
        String topPackage;
        // SDK_INT above 20 means API 21 and later.
        if (Build.VERSION.SDK_INT > 20) {
            topPackage = ForegroundAppDetector.getForegroundPackage(context);
            Log.d(TAG, "sdk >= 21 " + topPackage);
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            topPackage = (tasks.get(0)).topActivity.getPackageName();
            Log.d(TAG, "sdk <= 20 " + topPackage);
        }
        return topPackage;
    }

    /**
     * The running flag prevents a second Thread.start, which a Thread does not allow.
     */
    public void start() {
        if (!running) {
            checkThread.start();
            running = true;
        }
    }

    /**
     * Does not interrupt the thread; the loop sees stopped only after its current sleep and check
     * finish.
     */
    public void stop() {
        stopped = true;
        checkThread = null;
        running = false;
    }
}
