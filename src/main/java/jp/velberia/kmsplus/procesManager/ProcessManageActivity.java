/*
 * Lists the device's running app processes on two pages, user apps and system apps, and lets the
 * user check entries and kill them, or open one entry's package screen. A background thread
 * gathers each process and posts it to a main-thread Handler. The Handler adds each entry to a
 * list, then sorts both lists by memory, then adds CPU usage. A scanning flag blocks killing and
 * result handling until that last step. Per-tab counts of checked rows and the processCount total
 * are kept by hand alongside the lists; they drive the select-all checkbox and the status line.
 */
package jp.velberia.kmsplus.procesManager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidProcess;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AntiUtils;

public class ProcessManageActivity extends BaseActivity {
    private final String TAG = "ProcessManageActivity";

    /**
     * Number of checked rows on the user and system pages. The select-all box is checked exactly
     * when the count for the page equals that list's size, so an empty list with a count of 0 also
     * shows it checked.
     */
    int userSelectedCount;
    int systemSelectedCount;
    /**
     * Index of the visible page (0 user, 1 system), written only by the page-change listener.
     * Other methods use it to pick which selected counter to change.
     */
    int currentTab;

    ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Entries currently listed on both pages together; incremented once per posted process during
     * a scan, decremented once per entry pruned, and shown by updateStatusText.
     */
    int processCount;
    private TabBar tabBar;

    /**
     * the item whose detail screen was opened; checked again when that screen
     * returns
     */
    private final ArrayList<ProcessInfo> selectedItems;
    /**
     * Process info list view
     */
    private ListView userListView;
    private ListView systemListView;

    /**
     * Process Data List
     */
    private ProcessListAdapter userAdapter;
    private ProcessListAdapter systemAdapter;
    private ProcessList userProcesses;
    private ProcessList systemProcesses;

    /**
     * When true, the next row click is swallowed and the flag is reset, so only one click is
     * skipped.
     */
    private boolean ignoreClick;

    /**
     * a class to get app package info
     */
    private PackageLookup packageInfoLoader;

    /**
     * a variable to store root process
     */
    private Process rootProcess;
    /**
     * True from the start of scanProcesses until its CPU-usage message has been handled. While it
     * is set, rescans, kills and detail-screen results are ignored.
     */
    private boolean scanning;

    private CheckBox selectAllBox;

    private ViewPager viewPager;

    /**
     * Free memory in bytes recorded just before a kill. It is nonzero only inside the kill
     * dialog's handler, which lets updateStatusText log freed space only for kills.
     */
    long memoryBeforeKill;

    /**
     * Only plain defaults are set here; the views, adapters and lookup helper are built in
     * onCreate. The page listener reads tabBar, selectAllBox and the lists, which all exist before
     * any page change can fire.
     */
    public ProcessManageActivity() {
        userListView = null;
        systemListView = null;
        userAdapter = null;
        systemAdapter = null;
        userProcesses = null;
        systemProcesses = null;
        packageInfoLoader = null;
        tabBar = null;
        rootProcess = null;
        scanning = false;
        viewPager = null;
        selectAllBox = null;
        selectedItems = new ArrayList<ProcessInfo>();
        userSelectedCount = 0;
        systemSelectedCount = 0;
        currentTab = 0;

        pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab bar, currentTab and the select-all box in step with the swiped
                // page. For example, with 4 system entries of which 4 are checked, selecting page
                // 1 checks the box.
                tabBar.setSelect(arg0);
                currentTab = arg0;
                if (arg0 == 0) {

                    selectAllBox.setChecked(
                            userSelectedCount == userProcesses.size());
                } else {

                    selectAllBox.setChecked(
                            systemSelectedCount == systemProcesses.size());
                }
            }
        };

        processCount = 0;
        ignoreClick = false;
        memoryBeforeKill = 0;
    }

    /**
     * Prunes entries whose process no longer runs and returns how many were pruned. The running
     * set is read once up front. Each candidate that is not found lowers processCount, lowers the
     * current tab's checked counter if it was checked, and is removed from selectedlist. For
     * example, with 3 candidates of which 2 are gone, it returns 2 and processCount drops by 2.
     */
    private int removeStoppedProcesses(
            ArrayList<ProcessInfo> processesNeedToRemove, ProcessList selectedlist) {
        ArrayList<ProcessInfo> enableRemoveList = new ArrayList<ProcessInfo>(processesNeedToRemove);
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
        List<AndroidProcess> shellRunningProcess = null;
        // Same source split as the scan: API 21 and above read processes through AndroidProcesses,
        // and older versions ask ActivityManager. This keeps the comparison consistent with how
        // the entries were built.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Log.d(TAG, "use shell command");
            shellRunningProcess = AndroidProcesses.getRunningProcesses();
        } else {
            runningProcesses = actManager.getRunningAppProcesses();
        }
        PackageManager manager = getPackageManager();

        int numRemoved = 0;
        for (int i = 0; i < enableRemoveList.size(); i++) {
            boolean isExist = false;

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                for (AndroidProcess runningProcess : shellRunningProcess) {
                    ApplicationInfo appInfo = packageInfoLoader.getAppInfo(runningProcess.name);
                    if (appInfo == null) {
                        continue;
                    }
                    CharSequence appname = appInfo.loadLabel(manager);
                    if (appname != null) {
                        // The stored processName is matched against the app label, not the raw
                        // process name. The API 21 scan stores the label in that slot, so entries
                        // built there match.
                        if (appname.toString().equals(enableRemoveList.get(i).getProcessName())) {
                            isExist = true;
                            break;
                        }
                    }

                }

            } else {
                for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                    // Older versions compare raw process names, which the pre-21 scan stores in
                    // the processName slot.
                    if (runningProcess.processName.equals(enableRemoveList.get(i).getProcessName())) {
                        isExist = true;
                        break;
                    }
                }
            }

            if (isExist == false) {

                processCount--;
                // The counter is chosen by currentTab rather than by selectedlist. Callers
                // therefore keep the counts right only when selectedlist belongs to the visible
                // tab.
                if (currentTab == 0) {
                    if (enableRemoveList.get(i).isChecked()) {
                        userSelectedCount--;
                    }
                } else {
                    if (enableRemoveList.get(i).isChecked()) {
                        systemSelectedCount--;
                    }
                }

                selectedlist.remove(enableRemoveList.get(i));
                numRemoved++;
            }
        }

        // Re-syncs the select-all box after pruning. If every remaining entry is checked, or the
        // list is now empty with a count of 0, the box becomes checked.
        if (currentTab == 0) {
            selectAllBox.setChecked(userSelectedCount == selectedlist.size());
        } else {
            selectAllBox.setChecked(systemSelectedCount == selectedlist.size());
        }

        return numRemoved;
    }

    private void killProcess(int pid, String packageName) {
        Log.d(TAG, "kill " + packageName);
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // ActivityManager only ends background processes of the package, so a foreground app can
        // survive. The caller detects survivors afterwards with removeStoppedProcesses.
        actManager.killBackgroundProcesses(packageName);
    }

    /**
     * Rebuilds both lists from scratch. selectedlist receives non-system entries and list receives
     * system ones. The early return on scanning ignores a second refresh while one is running. All
     * counters and the select-all box are reset before the worker starts, so stale checks cannot
     * carry over.
     */
    @SuppressLint("HandlerLeak")
    private synchronized void scanProcesses(final ProcessList selectedlist, final ProcessList list,
                                            final ProcessListAdapter adapter1, final ProcessListAdapter adapter2) {

        if (scanning) {
            return;
        }
        scanning = true;

        processCount = 0;
        selectedlist.clear();
        list.clear();
        selectAllBox.setChecked(false);
        userSelectedCount = 0;
        systemSelectedCount = 0;
        final ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Taken on the calling thread but used only by the pre-21 branch of the worker.
        final List<ActivityManager.RunningAppProcessInfo> runningProcesses = actManager.getRunningAppProcesses();

        final RunningServicesByPid serviceCounter = new RunningServicesByPid(this);
        // Created on the calling thread, which is the main thread from onCreate or the refresh
        // button, so list and view updates run there. One worker sends messages 0, 1 and 2 through
        // this Handler in order, so they are handled in that order.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        processCount++;
                        ProcessInfo info = (ProcessInfo) msg.obj;
                        ProcessListAdapter adapter;
                        if (info.isSystem()) {
                            // Each entry is inserted at the head, so the newest appears on top
                            // until message 1 sorts the lists.
                            list.add(0, info);
                            adapter = adapter2;
                        } else {
                            selectedlist.add(0, info);
                            adapter = adapter1;
                        }

                        adapter.notifyDataSetChanged();

                        TextView countText = (TextView) findViewById(R.id.idProcessCount);
                        // While scanning, the count line names the latest process and the memory
                        // line is blank; message 1 replaces both.
                        countText.setText(String.format(getString(R.string.processManageScanning),
                                info.getLabel()));
                        TextView memoryText = (TextView) findViewById(R.id.idProcessMemory);
                        memoryText.setText("");
                    }
                    break;

                    case 1: {
                        // Sorts by PSS in descending order: with values 5000 and 3000 the
                        // comparator returns -1 for (5000, 3000), so the larger process is listed
                        // first.
                        Collections.sort(selectedlist, new Comparator<ProcessInfo>() {
                            public int compare(ProcessInfo a, ProcessInfo b) {
                                if (a.getTotalPss() > b.getTotalPss()) {
                                    return -1;
                                } else if (a.getTotalPss() < b.getTotalPss()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });

                        adapter1.notifyDataSetChanged();

                        Collections.sort(list, new Comparator<ProcessInfo>() {
                            public int compare(ProcessInfo a, ProcessInfo b) {
                                if (a.getTotalPss() > b.getTotalPss()) {
                                    return -1;
                                } else if (a.getTotalPss() < b.getTotalPss()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });

                        adapter2.notifyDataSetChanged();
                        updateStatusText();
                    }
                    break;
                    case 2: {
                        // The CPU map is keyed by package name; a package missing from the map
                        // shows "0%". The formatted text goes into slot 10 of each entry in both
                        // lists.
                        HashMap<String, String> cpuMap = (HashMap<String, String>) msg.obj;
                        for (ProcessInfo p : selectedlist) {

                            String packageName = p.getPackageName();
                            String cpuUsage = cpuMap.get(packageName);
                            String processCpuUsageStr = String
                                    .format(getString(R.string.processManageCpuUsage), cpuUsage == null ? "0%" : cpuUsage);

                            if (processCpuUsageStr != null) {
                                p.setValue(10, processCpuUsageStr);

                            }
                        }

                        for (ProcessInfo p : list) {

                            String packageName = p.getPackageName();
                            String cpuUsage = cpuMap.get(packageName);
                            String processCpuUsageStr = String
                                    .format(getString(R.string.processManageCpuUsage), cpuUsage == null ? "0%" : cpuUsage);

                            if (processCpuUsageStr != null) {
                                p.setValue(10, processCpuUsageStr);

                            }
                        }

                        adapter1.notifyDataSetChanged();
                        adapter2.notifyDataSetChanged();

                        // Clearing the flag only here keeps kills and detail results blocked until
                        // CPU figures are in place.
                        scanning = false;
                    }
                    break;
                }
            }
        };
        // Package lookups, label and icon loading, and memory queries run on this thread. Each
        // finished ProcessInfo is handed to the Handler rather than added to a list directly.
        final Thread scanThread = new Thread(new Runnable() {

            @Override
            public void run() {

                final PackageManager manager = getPackageManager();
                final List<ProcessInfo> appNameToProcessName = new ArrayList<ProcessInfo>();

                List<AndroidProcess> shellProcess = null;

                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    shellProcess = AndroidProcesses.getRunningProcesses();
                    Log.d(TAG, "Start to scan. app size is " + shellProcess.size());
                }

                // On API 21 and above, processes come from /proc (AndroidProcesses). Entries without app
                // info, this app's own package, or a null label are only logged; every other entry
                // is posted.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    for (AndroidProcess runningProcess : shellProcess) {
                        int serviceNumber = serviceCounter.countServicesForPid(runningProcess.pid);
                        ApplicationInfo info = packageInfoLoader.getAppInfo(runningProcess.name);
                        String strError = null;

                        if (info == null) {
                            strError = "appinfo is null";
                        } else if (info.packageName.equals(getPackageName())) {
                            strError = "appinfo package name" + info.packageName;
                        } else if (info.loadLabel(manager) == null) {
                            strError = "label is null";
                        } else if (info.loadLabel(manager).toString() == null) {
                            strError = "process name is null";
                        } else {

                            final ProcessInfo p;
                            // A query for one pid returns a one-element array, so index 0 is that
                            // process's memory info; getTotalPss is in kilobytes.
                            int totalPss = actManager.getProcessMemoryInfo(new int[]{
                                    runningProcess.pid})[0].getTotalPss();

                            // info is non-null at this point, so the system flag comes straight
                            // from FLAG_SYSTEM.
                            Boolean isSys = info == null ? false
                                    : ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true
                                    : false);
                            Drawable icon = (info == null) ?
                                    ((android.os.Build.VERSION.SDK_INT >= 21 ? getDrawable(R.drawable.ic_launcher) : null)) :
                                    info.loadIcon(manager);

                            final boolean isService = false;
                            // In this branch the package-name slot holds the process name and the
                            // processName slot holds the label. removeStoppedProcesses relies on
                            // that label for its later match. isService is always false here.
                            p = new ProcessInfo(
                                    icon,
                                    runningProcess.name,
                                    info.loadLabel(manager).toString(),
                                    false,
                                    runningProcess.pid,
                                    isSys,
                                    isService,
                                    totalPss,
                                    info.loadLabel(manager).toString(),
                                    serviceNumber);

                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = p;
                            handler.sendMessage(msg);

                            appNameToProcessName.add(p);
                            continue;
                        }

                        Log.d(TAG, strError);

                    }
                } else {
                    // Before API 21, processes running at service importance are skipped, as is
                    // any process that hosts this app's own package.
                    for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                        int serviceNumber = serviceCounter.countServicesForPid(runningProcess.pid);
                        final boolean isService = (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) ? true
                                : false;
                        // 如果是服务或者自身进程
                        if (isService
                                ||
                                (Arrays.asList(runningProcess.pkgList)
                                        .contains(getPackageName()))) {
                            continue;
                        }

                        int i;
                        ApplicationInfo info = null;
                        String packageName = null;
                        // 获取 Application
                        for (i = 0; i < runningProcess.pkgList.length; i++) {
                            // Takes the first package in pkgList that resolves. For example, with
                            // ["a", "b"] where only "b" resolves, packageName is "b". If none
                            // resolves, info stays null and packageName is the last entry tried,
                            // or null when the list is empty.
                            packageName = runningProcess.pkgList[i];
                            info = packageInfoLoader.getAppInfo(packageName);
                            if (info != null) {
                                break;
                            }
                        }

                        // 获取使用内存大小
                        int totalPss = actManager.getProcessMemoryInfo(new int[]{
                                runningProcess.pid})[0].getTotalPss();
                        // 该进程是否为系统进程
                        Boolean isSys = info == null ? false
                                : ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true
                                : false);
                        // With no resolved app, the launcher icon and the raw process name stand
                        // in, and the entry counts as a user process.
                        Drawable icon = (info == null) ? getResources().getDrawable(
                                R.drawable.ic_launcher)
                                : info.loadIcon(manager);
                        String label = (info == null) ? runningProcess.processName : info
                                .loadLabel(manager).toString();
                        final ProcessInfo p = new ProcessInfo(
                                icon,
                                packageName,
                                label,
                                false,
                                runningProcess.pid,
                                isSys,
                                isService,
                                totalPss,
                                runningProcess.processName, serviceNumber);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = p;
                        handler.sendMessage(msg);
                        appNameToProcessName.add(p);

                    }
                }

                // Message 1 follows every message 0 from this thread, so the sort sees the
                // complete lists.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = null;
                handler.sendMessage(msg);

                // CPU usage is gathered after the lists are shown and is delivered separately as
                // message 2.
                HashMap<String, String> cpuUsageMap = AntiUtils.getCpuUsageMap();
                Message cpuMsg = new Message();
                cpuMsg.what = 2;
                cpuMsg.obj = cpuUsageMap;
                handler.sendMessage(cpuMsg);
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            scanThread.start();
        } else {
            scanThread.start();
        }

        return;
    }

    /**
     * Any existing su shell is destroyed first, so at most one is held. With enable true a new
     * "su" process is started. If that fails, the error is logged and rootProcess stays null.
     */
    private void setRootEnabled(final boolean enable) {
        if (rootProcess != null) {
            rootProcess.destroy();
            rootProcess = null;
        }
        if (enable) {
            try {
                rootProcess = Runtime.getRuntime().exec("su");
                Log.d(TAG, "get root");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "setRoot Exception:" + e.getMessage());
            }
        }
    }

    private void setupHeader() {

        selectAllBox = (CheckBox) findViewById(R.id.idProcessMainCheckBox);
        // Sets the checked flag (slot 3) of every entry on the shown page to the box's state. It
        // then sets that tab's counter to the list size or to 0. Page 0 selects the user list and
        // page 1 the system list.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ProcessListAdapter currenAdapter = null;
                ProcessList p = null;
                if (viewPager.getCurrentItem() == 0) {
                    //select all user process
                    p = userProcesses;
                    currenAdapter = userAdapter;
                } else if (1 == viewPager.getCurrentItem()) {
                    //select all system process
                    p = systemProcesses;
                    currenAdapter = systemAdapter;
                }

                for (ProcessInfo iterstr : p) {
                    iterstr.setValue(3, selectAllBox.isChecked());

                }
                currenAdapter.notifyDataSetChanged();

                if (currentTab == 0) {
                    if (selectAllBox.isChecked()) {
                        userSelectedCount = p.size();
                    } else {
                        userSelectedCount = 0;
                    }
                } else {
                    if (selectAllBox.isChecked()) {
                        systemSelectedCount = p.size();
                    } else {
                        systemSelectedCount = 0;
                    }
                }
            }
        });
    }

    /**
     * Must run after initProcessLists, because the pager adapter reads the two list views. API 24
     * and above register the listener with addOnPageChangeListener.
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.idProcessViewPager);
        PagerAdapter adapter = createPagerAdapter();
        viewPager.setAdapter(adapter);

        int buildversion = android.os.Build.VERSION.SDK_INT;
        if (buildversion >= 24) {

            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }

    }

    /**
     * Two fixed pages, user then system, so positions 0 and 1 match the tab indexes and the
     * list-view tags.
     */
    private PagerAdapter createPagerAdapter() {
        final ArrayList<View> views = new ArrayList<View>();
        final ArrayList<String> titles = new ArrayList<String>();

        views.add(userListView);
        views.add(systemListView);

        titles.add(getString(R.string.strUserProcess));
        titles.add(getString(R.string.strSystemProcess));

        final PagerAdapter adapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                ((ViewPager) container).addView(views.get(position));
                // The page view itself is returned as the page key, which isViewFromObject matches
                // by identity.
                return views.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

        };
        return adapter;
    }

    /**
     * Each adapter wraps its ProcessList directly. Changing the list and calling
     * notifyDataSetChanged is therefore all it takes to refresh a page.
     */
    private void initProcessLists() {
        userListView = new ListView(this);
        systemListView = new ListView(this);
        userListView.setTag(Integer.valueOf(0));
        systemListView.setTag(Integer.valueOf(1));
        userProcesses = new ProcessList();
        systemProcesses = new ProcessList();
        userAdapter = new ProcessListAdapter(this, R.layout.layout_process_list_node,
                userProcesses);
        systemAdapter = new ProcessListAdapter(this, R.layout.layout_process_list_node,
                systemProcesses);

        userListView.setAdapter(userAdapter);
        systemListView.setAdapter(systemAdapter);
    }

    private void updateStatusText() {
        // AntiUtils.getTotalMemory is divided by 1024 and shown as the second value of the memory
        // line, next to free memory.
        long availableRam = AntiUtils.getTotalMemory() / 1024;
        long nAvailaMem = getAvailableMemory();

        // Freed space is logged only during a kill and only if free memory grew. The difference in
        // bytes is recorded, for example 200,000,000 after minus 150,000,000 before gives
        // 50,000,000.
        if (memoryBeforeKill != 0 && memoryBeforeKill < nAvailaMem) {
            AppLogAlarm.addCleanedSpace(this, nAvailaMem - memoryBeforeKill);
        }

        TextView countText = (TextView) findViewById(R.id.idProcessCount);
        TextView memoryText = (TextView) findViewById(R.id.idProcessMemory);
        String s1 = String.format(getString(R.string.processManageProcessInfo), processCount);
        // availMem is in bytes, so two divisions by 1024 give megabytes: 1,610,612,736 bytes shows
        // as 1536.
        String s2 = String.format(getString(R.string.processManageMemoryInfo), nAvailaMem / 1024
                        / 1024,
                availableRam);

        countText.setText(s1);
        memoryText.setText(s2);
    }

    /**
     * Returns ActivityManager's current available memory in bytes.
     */
    private long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        actManager.getMemoryInfo(mi);
        long nAvailaMem = mi.availMem;

        return nAvailaMem;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // While scanning the lists are being rebuilt, so the returned-from entry is not checked.
        if (scanning) {
            return;
        }

        ProcessListAdapter adapter;
        // The request code comes from setListItemOnClick: 0 for a user entry, 1 for a system
        // entry. Any other code is ignored. The entry in selectedItems is pruned if its process
        // has stopped.
        switch (requestCode) {
            case 0:
                removeStoppedProcesses(selectedItems, userProcesses);
                adapter = userAdapter;
                break;
            case 1:
                removeStoppedProcesses(selectedItems, systemProcesses);
                adapter = systemAdapter;
                break;
            default:
                return;
        }
        adapter.notifyDataSetChanged();
        updateStatusText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.layout_process_main);
        setTitleRes(R.string.title_process_mgr);
        setSettingListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        setSettingIconRes(R.drawable.refresh);
        setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                scanProcesses(userProcesses, systemProcesses, userAdapter, systemAdapter);
            }
        });
        super.onCreate(savedInstanceState);
        // Created before the first scan, because the worker thread resolves every process through
        // it.
        packageInfoLoader = new PackageLookup(this);

        tabBar = (TabBar) findViewById(R.id.idTab);

        tabBar.addTab(0, getString(R.string.strUserProcess));
        tabBar.addTab(1, getString(R.string.strSystemProcess));
        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int idx) {
                viewPager.setCurrentItem(idx);

                tabBar.setSelect(idx);
            }
        });

        // Order matters: lists and adapters first, then the pager that shows them, then the header
        // box that scanProcesses resets, then the scan.
        initProcessLists();
        initViewPager();
        setupHeader();
        scanProcesses(userProcesses, systemProcesses, userAdapter, systemAdapter);
        setRootEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Ends any su shell held by this activity.
        setRootEnabled(false);
        super.onDestroy();
    }

    /**
     * Kills the checked entries of the tab selected in the tab bar. With none checked it only
     * shows a toast. Otherwise it asks for confirmation with the number of selected entries.
     */
    public void onKillButtonClick(View v) {
        Log.d(TAG, "kill button click");
        if (scanning) {
            return;
        }
        ProcessList processList = null;
        ProcessListAdapter adapter = null;

        if (tabBar.getSelect() == 0) {
            processList = userProcesses;
            adapter = userAdapter;
        } else if (tabBar.getSelect() == 1) {
            processList = systemProcesses;
            adapter = systemAdapter;
        } else {
            return;
        }

        ArrayList<ProcessInfo> selectedProcesses = new ArrayList<ProcessInfo>();
        for (int i = 0; i < processList.size(); i++) {
            if (processList.get(i).isChecked()) {
                selectedProcesses.add(processList.get(i));
            }
        }

        if (selectedProcesses.size() == 0) {
            Toast.makeText(ProcessManageActivity.this, getString(R.string.strProcessEmpty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final ArrayList<ProcessInfo> selected = selectedProcesses;
        final ProcessList p = processList;
        final ProcessListAdapter adapter1 = adapter;

        new AlertDialog.Builder(ProcessManageActivity.this)
                .setTitle(getString(R.string.strKillMultiProcessTitle))
                .setMessage(String.format(getString(R.string.strKillMultiProcessContext), selected.size()))
                .setPositiveButton(getString(R.string.strBtnYes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                int numRemoved = 0;

                                // The free-memory snapshot must come before the kills, so
                                // updateStatusText can log how much the kills freed.
                                memoryBeforeKill = getAvailableMemory();

                                for (int i = 0; i < selected.size(); i++) {
                                    killProcess(selected.get(i).getPid(), selected.get(i)
                                            .getPackageName());
                                }

                                try {
                                    // A short pause on the main thread gives the kills time to
                                    // take effect before the running list is read again.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {

                                    e.printStackTrace();
                                }

                                // Entries still running stay in the list. For example, 5 selected
                                // with 3 gone gives numRemoved 3, and the toast reports 3 and 2.
                                numRemoved = removeStoppedProcesses(selected, p);

                                adapter1.notifyDataSetChanged();
                                updateStatusText();

                                // Reset so later status updates from scans or detail results do
                                // not log freed space.
                                memoryBeforeKill = 0;
                                String info = new String(String.format
                                        (getString(R.string.strMultiKillResultTag), numRemoved, selected.size() - numRemoved));
                                Toast.makeText(ProcessManageActivity.this,
                                        info, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }).setNegativeButton(getString(R.string.strBtnNo), null).show();

    }


    @SuppressLint("InlinedApi")
    public void setListItemOnClick(View v) {

        // A row click makes the tapped entry the only item in selectedItems and opens its package
        // screen. The request code is 1 for a system entry and 0 otherwise, which onActivityResult
        // uses to pick the list to prune.
        v.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                if (ignoreClick) {
                    ignoreClick = false;
                    return;
                }
                ProcessInfo processInfo = (ProcessInfo) v.getTag();
                String packageName = processInfo.getPackageName();

                selectedItems.clear();
                selectedItems.add(processInfo);
                Boolean isSystem = processInfo.isSystem();

                startActivityForResult(ProcessUtil.getPackageIntent(packageName),
                        isSystem ? 1 : 0);
            }
        });

    }

    /**
     * Process Manager Adapter -------------------------------------------------
     */
    private class ProcessListAdapter extends ArrayAdapter<ProcessInfo> {
        /**
         * The same ProcessList given to the superclass; rows are read from it by position.
         */
        ProcessList items;

        public ProcessListAdapter(Context ctx, int textViewResourceId,
                                  ProcessList items) {
            super(ctx, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View rowView,
                            final ViewGroup parent) {
            View v = rowView;
            // Recycled row views are reused and only inflated when none is given. Every field, tag
            // and listener below is therefore rebound on each call.
            if (v == null) {
                final LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.layout_process_list_node, parent, false);
            }

            final ProcessInfo entry = items.get(position);
            ImageView iconNode = (ImageView) v.findViewById(R.id.idItemImage);
            TextView textNode = (TextView) v.findViewById(R.id.idItemProcessName);
            CheckBox checkNode = (CheckBox) v.findViewById(R.id.idItemCheckBox);
            TextView usageMemoryNode = (TextView) v.findViewById(R.id.idProcessManageMemoryUsage);
            TextView serviceCountNode = (TextView) v.findViewById(R.id.idProcessManageServiceCount);
            final TextView isServiceTag = (TextView) v.findViewById(R.id.idProcessManageIsServiceTag);

            // PSS is in kilobytes, so dividing by 1024.0 shows megabytes: 20480 shows as 20.0.
            usageMemoryNode.setText(String.format(getString(R.string.processManageProcessMemoryUsage),
                    entry.getTotalPss() / 1024.0));
            serviceCountNode.setText(String.format(getString(R.string.processManageProcessServiceCount), entry.getServiceCount()));
            isServiceTag.setVisibility(View.INVISIBLE);

            iconNode.setImageDrawable(entry.getIcon());
            textNode.setText(entry.getLabel());

            checkNode.setChecked(entry.isChecked());
            // The entry is stored as the tag of both the checkbox and the row, so the click
            // handlers find the current entry after a row is recycled.
            checkNode.setTag(entry);

            v.setTag(entry);
            setListItemOnClick(v);

            checkNode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the box state into slot 3 and adjusts the current tab's counter by
                    // one. The select-all box is then re-synced, so checking the last unchecked
                    // row of 3 brings the count to 3 and checks it.
                    CheckBox b = (CheckBox) v;
                    ((ProcessInfo) b.getTag()).setValue(3, b.isChecked());

                    if (currentTab == 0) {
                        if (b.isChecked()) {
                            userSelectedCount++;
                        } else {
                            userSelectedCount--;
                        }
                        selectAllBox.setChecked(userSelectedCount == userProcesses.size());
                    } else {
                        if (b.isChecked()) {
                            systemSelectedCount++;
                        } else {
                            systemSelectedCount--;
                        }
                        selectAllBox.setChecked(systemSelectedCount == systemProcesses.size());
                    }
                }
            });

            return v;
        }

    }

    /**
     * A named ArrayList type shared by both pages' data and their adapters.
     */
    private class ProcessList extends ArrayList<ProcessInfo> {
    }

    /**
     * Process Data representation
     */
    private class ProcessInfo {
        /**
         * Each field lives in a SparseArray slot: 0 icon, 1 package name, 2 label, 3 checked, 4
         * pid, 5 system flag, 6 service flag, 7 PSS, 8 process name, 9 service count, and 10 the
         * CPU usage text, which starts empty.
         */
        public ProcessInfo(Drawable icon, String packageName, String label,
                           Boolean checked, int pid, Boolean isSys, Boolean isService,
                           int totalPss, String processName, int serviceNumber) {
            values.put(0, icon);
            values.put(1, packageName);
            values.put(2, label);
            values.put(3, checked);
            values.put(4, pid);
            values.put(5, isSys);
            values.put(6, isService);
            values.put(7, totalPss);
            values.put(8, processName);
            values.put(9, serviceNumber);
            values.put(10, "");
        }

        private final SparseArray<Object> values = new SparseArray<Object>();

        public Drawable getIcon() {
            return (Drawable) getValue(0);
        }

        public Object getValue(int key) {
            return values.get(key);

        }

        /**
         * Any type can be written to any slot. A getter then fails with ClassCastException if its
         * slot holds a different type, for example a String in slot 3.
         */
        public void setValue(int key, Object value) {
            values.put(key, value);
        }

        public String getPackageName() {
            return (String) getValue(1);
        }

        public String getLabel() {
            return (String) getValue(2);
        }

        public Boolean isChecked() {
            return (Boolean) getValue(3);
        }

        /**
         * Unboxes the Integer stored in slot 4; the constructor always fills it, so it is
         * non-null.
         */
        public int getPid() {
            return (Integer) getValue(4);
        }

        public Boolean isSystem() {
            return (Boolean) getValue(5);
        }

        /**
         * Total PSS in kilobytes as stored at scan time; both the sort and the memory label use
         * it.
         */
        public int getTotalPss() {
            return (Integer) getValue(7);
        }

        public String getProcessName() {
            return (String) getValue(8);
        }

        public int getServiceCount() {
            return (Integer) getValue(9);
        }
    }
}
