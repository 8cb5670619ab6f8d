/*
 * Scans a newly installed app on a background thread, but only when a Wi-Fi network is found. It
 * checks the APK either through a cloud lookup of its signature MD5 or through the local file
 * scanner, then alerts the user and records the result. startScan hands the work to scanPackage.
 * scanPackage resolves the app's details, checks connectivity and picks the scan path. It then
 * either posts a notification for a safe result or broadcasts a danger intent, writes a row to the
 * defenselog table, and flushes the scanner.
 */
package jp.velberia.kmsplus.anti;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.drarivik.cloudsdk.CloudApkInfo;
import com.drarivik.cloudsdk.MalwareCloudQuery;
import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.PreferenceStore;

public class AntiScanInstallDefense {
    private Context    context = null;
    private FileScanner     scanner = null;
    private CloudQueryClient cloudClient = new CloudQueryClient();

    public AntiScanInstallDefense(Context context) {
        this.context = context;
        // The scanner comes from FileScanner.getInstance, so it is shared with other users of that
        // instance rather than owned by this object.
        scanner = FileScanner.getInstance(context);
    }

    // state: 1, 2 = safe, 3 = danger, anything else = gray
    private String getResultLabel (int state)
    {
        String resultMsg;
        // For example, state 3 gives the danger label, while 0 or 5 fall through to the gray
        // label.
        if (state == 2 || state == 1)
        {
            resultMsg = context.getString(R.string.safe);
        }
        else if (state == 3)
        {
            resultMsg = context.getString(R.string.danger);
        }
        else
        {
            resultMsg = context.getString(R.string.gray);
        }

        return resultMsg;
    }
    private void notifyResult (ScanEntry entry) {
        // The title is the app_installing string followed directly by the app name, with no
        // separator added.
        String title = context.getString(R.string.app_installing) + entry.appName;
        String resultMsg = context.getString(R.string.app_install_defense_result)
                + getResultLabel(entry.result.state);

        // Tapping the notification opens AntiScanMainActivity.
        Intent intent = new Intent(context, AntiScanMainActivity.class);

        NotificationHelper.showDefaultNotification(context, title, resultMsg, intent);
    }
    private void showDangerDialog (ScanEntry entry) {
        Log.d("AntiScanInstallDefense", "notify show danger dialog");

        Intent intent = new Intent("jp.velberia.kmsplus.install.danger");
        // Setting the package keeps this broadcast inside the app, so only this app's receivers
        // get the packageName extra.
        intent.setPackage(context.getPackageName());
        intent.putExtra("packageName", entry.packageName);
        context.sendBroadcast(intent);
    }
    private void logScanResult (ScanEntry entry){
        //ログ書き込み
        int actiontype = 1;
        // A new helper and connection are opened on every call and closed after the single insert.
        ScanDbHelper helper = new ScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("packagename", entry.packageName);
        values.put("actiontype", actiontype);
        values.put("appName", entry.appName);
        // The key is spelled "sate" as written; the insert depends on the defenselog table having
        // a column with that exact name.
        values.put("sate", entry.result.state);

        // insert returns the new row id, or -1 if the row could not be written; that value is only
        // logged.
        long ret = db.insert("defenselog", null, values);
        db.close();  // Do not forget to call this!
        String message = String.format("%s insert %s", entry.packageName, String.valueOf(ret));
        Log.d("db", message);
    }
    /**
     * The argument must be the raw "package:" prefixed string, since scanPackage strips that
     * prefix; scanning and the cloud query block, so they run off the caller's thread.
     */
    public void startScan (final String packageName) {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                scanPackage(packageName);
                super.run();
            };

        };

        thread.start();
    }
    public void scanPackage (String data) {
        final PackageManager pm = context.getPackageManager();
        ScanEntry entry = new ScanEntry();
        // The first eight characters are removed without checking them, e.g.
        // "package:com.example.app" becomes "com.example.app".
        String packageName = data.substring("package:".length());
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            entry.appName = pm.getApplicationLabel(info).toString();
            entry.packageName = info.packageName;
            entry.filePath = info.sourceDir;
            entry.icon = info.loadIcon(pm);
            entry.installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found ends the scan silently, with nothing notified or
            // logged.
            return;
        }

        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = null;
        // On API 21 and later, the first network of Wi-Fi type is taken. Older versions use the
        // legacy Wi-Fi lookup and also require isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = conn.getAllNetworks();
            for (Network n : networks) {
                NetworkInfo networkInfo = conn.getNetworkInfo(n);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifiNetwork = networkInfo;
                    break;
                }
            }
        } else {
            NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                wifiNetwork = info;
            }
        }

        // Only scan while connected to Wi-Fi
        if (wifiNetwork == null) {
            Log.d("AntiScanInstallDefense", "Do not scan due to No Wifi Connection");
            return;
        }

        boolean isCloudScan = AntiUtils.isCloudAllowed(context);
        boolean isFeatureEnabled = PreferenceStore.getInstance(context).isFeatureEnabled();
        // The cloud path needs both the cloud permission and the feature flag; if either is off,
        // the local scanner is used.
        if (isCloudScan && isFeatureEnabled) {
            // use cloud
            entry.result = new ScanResult();
            String md5 = MalwareCloudQuery.CalcSignMd5(entry.filePath);
            CloudApkInfo apkInfo = MalwareCloudQuery.doCloudQuery(entry.packageName, md5, context);
            // A null cloud response is treated the same as a clean one: state 2 and a safe
            // notification.
            if (apkInfo == null || !apkInfo.IsVirus()) {
                Log.d("AntiScanInstallDefense", "use cloud: App is safe");
                entry.result.state = 2;
                notifyResult(entry);
            }
            else {
                Log.d("AntiScanInstallDefense", "use cloud: App is danger");

                AppLogAlarm.incrementShowCount(context);
                entry.result.state = 3;
                showDangerDialog(entry);
            }
        } else {
            // On the local path, state 3 becomes uninstall-and-broadcast and state 2 a
            // notification. Any other state, such as 1, alerts no one but is still logged below.
            entry.result = scanner.scanFile(entry.filePath);
            if (entry.result.state == 3) {
                // notify intercept
                Log.d("AntiScanInstallDefense", "App is danger");

                AppLogAlarm.incrementShowCount(context);
                entry.result.operator = ScanOperator.ePSOperator_UnInstall;

                showDangerDialog(entry);
            }
            else if (entry.result.state == 2) {
                Log.d("AntiScanInstallDefense", "App is safe");

                notifyResult(entry);
            }
        }

        // Both scan paths reach this point, so every completed scan gets a log row.
        logScanResult(entry);
        scanner.flush();
    }
}
