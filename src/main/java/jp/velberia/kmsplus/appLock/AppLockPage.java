/*
 * Builds a list of launcher apps that are either not yet locked (mode 0, with a lock button) or
 * already locked (mode 1, with a release button), using AppLockDbHelper for storage. execute()
 * clears the list, creates a Handler on the calling thread and starts a worker thread. The worker
 * reads the locked set and the launcher apps, posts each kept app as a what=0 message, then posts
 * one what=1 message. The handler adds rows, rewrites the summary text and sorts the rows by
 * label. Row buttons change the database, drop the row and post what=1 so the counts and summary
 * are refreshed.
 */
package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.StartDialog;
import jp.velberia.kmsplus.ToastUtil;

/**
 * App lock list page
 */
public class AppLockPage extends LockAction {

    View view = null;
    /**
     * 0 lists unlocked apps and locks on click; 1 lists locked apps and unlocks on click.
     */
    private int mode = 0;
    private boolean loaded = true;
    private Activity activity = null;
    ListView listView = null;
    private TextView summaryText = null;
    SimpleAdapter adapter = null;
    SimpleAdapter notBillingAdapter = null;
    /**
     * Shared by both adapters; it is changed only on the handler's thread and inside click
     * listeners, never by the worker thread directly.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private ArrayList<String> lockedPackages = new ArrayList<String>();
    /**
     * With 10 launcher apps, 2 of them excluded and 3 locked, totalCount ends at 8. In mode 0,
     * lockedCount becomes 5 and the summary shows "3","5". In mode 1, lockedCount becomes 8 and
     * unlockedCount 3, and the summary again shows "3","5".
     */
    private int lockedCount = 0;
    private int unlockedCount = 0;
    private int totalCount;
    private Context context;
    private static final String KEY_LABEL = new String("app_name");
    private static final String KEY_ICON = new String("app_icon");
    private static final String KEY_PACKAGE = new String("package_name");
    private AppLockDbHelper dbHelper;
    private Handler handler;
    /**
     * The default launcher is left out of the list, as is this app itself.
     */
    private String launcherPackage;

    public AppLockPage(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
        view = activity.getLayoutInflater().inflate(
                R.layout.activity_app_lock_sub, null);
        context = activity.getBaseContext();
        launcherPackage = AppUtils.getDefaultLauncherPackage(context);
        initAdapters();
    }

    /**
     * init adapter
     */
    private void initAdapters() {
        // Used by the row click listeners; the worker thread in execute() opens its own helper
        // instance.
        dbHelper = new AppLockDbHelper(context);
        summaryText = (TextView) view
                .findViewById(R.id.activity_app_lock_textview);
        listView = (ListView) view.findViewById(R.id.activity_app_lock_listview);
        String from[] = new String[]{KEY_LABEL};
        int to[] = new int[]{R.id.layout_app_lock_mttext};

        // SimpleAdapter binds only the label through from/to. The icon is a Drawable, so getView
        // sets it directly and also attaches the button and its click action.
        adapter = new SimpleAdapter(context, items,
                R.layout.layout_app_lock_item, from, to) {
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundResource(R.drawable.list_corner_shape);
                // The row's map is captured, not its position, so the listener removes exactly
                // that entry even if sorting later moves it.
                final HashMap<String, Object> item = items.get(position);
                view.setTag(item);

                ImageView imageView = (ImageView) view
                        .findViewById(R.id.layout_app_lock_limage);
                imageView.setImageDrawable((Drawable) item.get(KEY_ICON));

                Button button = (Button) view
                        .findViewById(R.id.layout_app_lock_button);

                View.OnClickListener listener;
                if (mode == 1) {
                    button.setText(context.getString(R.string.app_lock_release));
                    listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            // The usage-access check applies only from API 22 upward. Without that
                            // access the dialog is shown and the click changes nothing.
                            if (Build.VERSION.SDK_INT > 21) {
                                if (!hasUsageAccess()) {
                                    showUsageAccessDialog();
                                    return;
                                }
                            }
                            String pkg = (String) item.get(KEY_PACKAGE);
                            // The row is removed only when the database reports that a row was
                            // deleted. The what=1 message then recomputes the summary and re-sorts
                            // the list.
                            if (dbHelper.unlockPackage(pkg)) {
                                items.remove(item);
                                adapter.notifyDataSetChanged();
                                Message msg = Message.obtain();
                                msg.what = 1;
                                unlockedCount--;
                                if (unlockedCount < 0) {
                                    unlockedCount = 0;
                                }
                                handler.sendMessage(msg);
                                ToastUtil.showToastRes(context,
                                        R.string.app_lock_unlock_suc, 1000);
                            }
                        }
                    };
                } else {
                    button.setText(context.getString(R.string.app_lock_go));
                    listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT > 21) {
                                if (!hasUsageAccess()) {
                                    showUsageAccessDialog();
                                    return;
                                }
                            }
                            String pkg = (String) item.get(KEY_PACKAGE);
                            if (dbHelper.lockPackage(pkg)) {
                                items.remove(item);
                                adapter.notifyDataSetChanged();
                                Message msg = Message.obtain();
                                msg.what = 1;
                                // Locking one row in mode 0 lowers lockedCount, for example from 5
                                // to 4, so the summary goes from "3","5" to "4","4".
                                lockedCount--;
                                if (unlockedCount < 0) {
                                    unlockedCount = 0;
                                }
                                handler.sendMessage(msg);
                                ToastUtil.showToastRes(context,
                                        R.string.app_lock_lock_suc, 1000);
                            }
                        }
                    };
                }
                button.setOnClickListener(listener);
                return view;
            }
        };

        // Uses the same items with a layout that has no button. It grays the whole parent list
        // instead of styling each row.
        notBillingAdapter = new SimpleAdapter(context, items,
                R.layout.layout_app_lock_not_billing, from, to) {
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                parent.setBackgroundColor(0xFF888888);
                final HashMap<String, Object> item = items.get(position);
                view.setTag(item);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.layout_app_lock_limage);
                imageView.setImageDrawable((Drawable) item.get(KEY_ICON));

                return view;
            }
        };
        // Only the button adapter is attached to the list here.
        listView.setAdapter(adapter);
    }

    public View getContentView() {
        return view;
    }

    @Override
    public void execute() {
        loaded = false;
        // The adapter is not told about the cleared list until the first handler message calls
        // notifyDataSetChanged.
        items.clear();
        // The no-argument Handler binds to the calling thread's Looper. execute() must therefore
        // run on the UI thread, because handleMessage updates views.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        // Each scanned app is shown at the top while scanning, and its label
                        // appears in the summary. The final order comes from the sort under
                        // what=1.
                        HashMap<String, Object> item = (HashMap<String, Object>) msg.obj;
                        summaryText.setText(String.format(
                                context.getString(R.string.processManageScanning),
                                (String) item.get(KEY_LABEL)));
                        items.add(0, item);
                    }
                    break;
                    case 1: {
                        if (mode == 0) {
                            summaryText.setText(String.format(
                                    context.getString(R.string.app_lock_num),
                                    "" + (totalCount - lockedCount), "" + lockedCount));
                        } else {
                            summaryText.setText(String.format(
                                    context.getString(R.string.app_lock_num),
                                    "" + (unlockedCount), "" + (totalCount - unlockedCount)));
                        }

                        // The raw Comparator needs the Object overload, which forwards to the
                        // typed one. String.compareTo is case-sensitive, so "Zoom" sorts before
                        // "app".
                        Collections.sort(items, new Comparator() {
                            public int compare(HashMap<String, Object> entry1, HashMap<String, Object> entry2) {
                                return ((String) entry1.get(KEY_LABEL)).compareTo((String) entry2.get(KEY_LABEL));
                            }

                            public final int compare(Object a, Object b) {
                                return compare((HashMap<String, Object>) a, (HashMap<String, Object>) b);
                            }
                        });
                    }
                    break;
                    default:
                        // Unknown message codes return before notifyDataSetChanged.
                        return;
                }
                adapter.notifyDataSetChanged();
            }
        };

        // Messages sent from one thread to one handler are delivered in order. The closing what=1
        // therefore runs after every what=0 row has been added, and after the counts written here
        // are final.
        new Thread(new Runnable() {
            public void run() {
                AppLockDbHelper dbHelper = new AppLockDbHelper(context);
                lockedPackages = dbHelper.getLockedPackages();
                final PackageManager packageManager = context
                        .getPackageManager();

                List<ApplicationInfo> packageInfoList = AppUtils
                        .getLauncherApps(context);
                lockedCount = 0;
                unlockedCount = 0;
                // totalCount starts at the number of launcher apps and drops by one for each
                // excluded package, so excluded apps count toward neither figure.
                totalCount = packageInfoList.size();

                for (ApplicationInfo packageInfo : packageInfoList) {
                    // This app, the default launcher and two fixed package names are skipped
                    // entirely.
                    if(packageInfo.packageName.equals(context.getPackageName())
                            || packageInfo.packageName.equals(launcherPackage)
                            || packageInfo.packageName.equals("com.google.android.gms")
                            || packageInfo.packageName.equals("com.drarivik.ShouJiKongService")){
                        totalCount--;
                        continue;
                    }

                    // In mode 0, locked apps are skipped before any counter moves.
                    if (mode == 0 && lockedPackages.indexOf(packageInfo.packageName) != -1 ){
                        continue;
                    }

                    lockedCount++;

                    // In mode 1, lockedCount has already counted every non-excluded app. Only
                    // locked apps reach unlockedCount and become rows.
                    if (mode == 1 && 
                            lockedPackages.indexOf(packageInfo.packageName) == -1) continue;

                    unlockedCount++;

                    HashMap<String, Object> item = new HashMap<String, Object>();
                    // The label and icon are loaded here on the worker thread, which keeps that
                    // PackageManager work off the UI thread.
                    item.put(KEY_LABEL, packageInfo.loadLabel(
                            packageManager).toString());
                    item.put(KEY_ICON,
                            packageManager.getApplicationIcon(packageInfo));
                    item.put(KEY_PACKAGE, packageInfo.packageName);

                    Message message = new Message();
                    message.what = 0;
                    message.obj = item;
                    handler.sendMessage(message);
                }

                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Checks the GET_USAGE_STATS app op for this app's uid. Only MODE_ALLOWED counts, so
     * MODE_DEFAULT also returns false. The lint suppression covers AppOpsManager, and callers
     * reach this method only on API 22 and up.
     */
    @SuppressLint("NewApi")
    boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    void showUsageAccessDialog() {
        StartDialog dialog = new StartDialog(activity);
        dialog.setTitle(context.getString(R.string.dlg_usage_stats_title));
        dialog.setContent(context.getString(R.string.dlg_usage_stats_content,
                context.getString(R.string.app_name)));
        dialog.setPositiveListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(
                        Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // The context is a base context rather than an Activity, and starting an activity
                // from such a context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        dialog.show();
    }
}
