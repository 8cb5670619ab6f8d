/*
 * Polls the foreground app every 1.5 seconds on a background thread and launches the lock activity
 * when a package from the locked list comes to the front without being the currently unlocked one.
 * The constructor loads the locked list from AppLockDbHelper, looks up the default launcher, and
 * registers a screen-off receiver and a content observer. The observer reloads the list whenever
 * the watched content URI changes, and the receiver clears unlockedPkg. Polling begins only when
 * start is called. stop unregisters the receiver and sets the stopped flag that the loop checks.
 * Because unlockedPkg is public and static, code outside this class can set it.
 */
package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import jp.velberia.kmsplus.AppUtils;

@SuppressLint("InlinedApi")
public class AppLockService {
    private final String logTag = "AppLockService";

    final int lockMode = 2;

    private ActivityManager activityManager;
    private String homePkg;
    /**
     * Replaced as a whole by LockObserver whenever the provider changes, and the loop reads
     * whichever list is current on each pass.
     */
    private ArrayList<String> lockedApps;
    private Context appContext;
    /**
     * Checked at the top of each loop pass, so the loop ends only after its current pause and
     * checks finish.
     */
    boolean stopped = false;
    /**
     * Runs the polling loop, and start makes sure it is started at most once.
     */
    Thread checkThread = new Thread(new Runnable() {
        @Override
        public void run() {
            runCheckLoop();
        }
    });
    private ScreenOffReceiver screenOffReceiver;

    public AppLockService(Context appContext) {
        this.appContext = appContext;
        AppLockDbHelper lockDbHelper = new AppLockDbHelper(this.appContext);
        lockedApps = lockDbHelper.getLockedPackages();
        activityManager = (ActivityManager) this.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        homePkg = AppUtils.getDefaultLauncherPackage(this.appContext);
        registerScreenOffReceiver();
        registerLockObserver();
    }

    /**
     * An interrupt is logged and swallowed, so the loop keeps running and only stopped can end it.
     */
    private void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    private void showLockScreen(String topPkg) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClassName(appContext.getPackageName(),
                "jp.velberia.kmsplus.appLock.AppLockLayerActivity");
        intent.putExtra("pkg", topPkg);
        appContext.startActivity(intent);
    }

    /**
     * Holds the package the user has unlocked, and empty means none. While it is in front, no lock
     * is shown. It is cleared on screen off or when another package that is not exempt comes to
     * the front.
     */
    public static String unlockedPkg = "";

    public static String cachedPkg = new String();
    /**
     * Holds this object's monitor for as long as the loop runs. For example, with app A locked: A
     * comes to the front with unlockedPkg empty, the 150 ms recheck still sees A, and the lock is
     * shown. Once unlockedPkg is A, later passes skip A. If the user goes home, the loop waits 150
     * ms and checks again. It keeps the unlock if A is back in front, and otherwise clears it so
     * that A locks again next time.
     */
    private synchronized void runCheckLoop() {
        String myPkg = "";
        myPkg = appContext.getPackageName();

        Log.d(logTag, "start check");
        while (!stopped) {
            pause(1500);
            String topPkg = "";

            topPkg = getTopPackage();
            if (null != topPkg && !topPkg.trim().equals("")) {
                Log.d(logTag, "topPkg:" + topPkg + ",strApk:" + unlockedPkg);
            }
            // This app's own screens and Google Play services never trigger a lock and never clear
            // the unlock.
            if (topPkg.equals(myPkg) || topPkg.equals("com.google.android.gms")) {
                Log.d(logTag, topPkg);
                continue;
            }

            if (topPkg.equals(unlockedPkg)) {
                continue;
            }

            if (topPkg != unlockedPkg) {
                // Leaving to the launcher or a file manager may be only a short
                // detour; recheck before dropping the unlocked package.
                if (!TextUtils.isEmpty(unlockedPkg)
                        && (topPkg.equals(homePkg) || topPkg
                        .equals("com.estrongs.android.pop"))) {
                    pause(150);
                            /*
                             * first press home key, then come back, this case,
                             * homePkg != unlockPkg
                             */
                    if (getTopPackage().equals(unlockedPkg)) {
                        continue;
                    }

                }

                // Any other app coming to the front ends the unlock.
                unlockedPkg = "";
            }
            if (lockedApps.contains(topPkg)
                    && TextUtils.isEmpty(unlockedPkg)) {
                // The second read confirms the app is still in front, so a passing transition does
                // not bring up the lock screen.
                pause(150);
                if (topPkg.equals(getTopPackage())) {
                    showLockScreen(topPkg);
                }
            }

        }
    }

    /**
     * Above API 20, the foreground package comes from ForegroundAppDetector. On older versions it
     * is the top activity of the first running task, and get(0) expects at least one task.
     */
    private String getTopPackage() {
        String topPkg = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            topPkg=ForegroundAppDetector.getForegroundPackage(appContext);
            Log.d(logTag, "sdk >= 21 " + topPkg);
        } else {
            topPkg = activityManager.getRunningTasks(1).get(0).topActivity
                    .getPackageName();
            Log.d(logTag, "sdk <= 20 " + topPkg);
        }
        return topPkg;
    }

    /**
     * Monitor Screen off to refresh unlockedPkg.
     */
    private void registerScreenOffReceiver() {
        screenOffReceiver = new ScreenOffReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        appContext.registerReceiver(screenOffReceiver, iFilter);
    }

    /**
     * Forgets the unlock when the screen turns off, so the next use of a locked app asks again.
     */
    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                unlockedPkg = "";
            }
        }
    }

    private void registerLockObserver() {
        // Descendant URIs also notify. new Handler() binds to the constructing thread's Looper, so
        // the constructor must run on a thread that has one, and onChange is delivered there.
        appContext
                .getApplicationContext()
                .getContentResolver()
                .registerContentObserver(
                        Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.applock/app_lock"),
                        true, new LockObserver(new Handler()));
    }

    private boolean started = false;

    /**
     * The started flag keeps the same Thread from being started twice, which Thread does not
     * allow.
     */
    public void start() {
        if (!started) {
            Log.d(logTag, "start");
            checkThread.start();
            started = true;
        }
    }

    public boolean isStarted() {
        return started;
    }

    private boolean debug = false;

    class LockObserver extends ContentObserver {
        public LockObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AppLockDbHelper lockDbHelper = new AppLockDbHelper(appContext);
            lockedApps = lockDbHelper.getLockedPackages();
            if (debug)
                Log.i("tqtest", lockedApps.toString());
            if (debug)
                Log.i("tqtest", "onChange");
        }
    }

    public void stop() {
        if (screenOffReceiver != null) {
            appContext.unregisterReceiver(screenOffReceiver);
        }
        stopped = true;
        checkThread = null;
        started = false;
    }

}
