/*
 * Lists the entries held in the shared ScanCache, each either an installed package or an APK file,
 * and lets the user uninstall or delete each one. A background thread walks the cache under its
 * lock, builds one row per entry through fillItem, and posts rows in batches to a main-thread
 * Handler, which appends them to the adapter. Tapping a row either opens the system uninstall
 * screen or deletes the file directly; on API 21+ a failed delete falls back to a document-tree
 * picker. onActivityResult then updates the clicked row and drops the entry from the cache.
 * onPause stops the loading loop, and onResume reloads if a load was cut short.
 */
package jp.velberia.kmsplus.anti;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.StatusLabel;

@SuppressLint("HandlerLeak")
public class DangerAppActivity extends BaseActivity {

    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * Backing list of the adapter, changed only on the UI thread; each map holds the keys
     * filepath, AppIcon, AppName, state and AppOperator.
     */
    private List<HashMap<String, Object>> items;
    /**
     * Shared cache whose entries map is keyed by file path; the loader iterates it and click
     * handling and onActivityResult look entries up in it.
     */
    private ScanCache dangerStore;
    /**
     * Set in onPause and cleared when a load starts or the activity resumes; the loading loop checks
     * it before each entry and stops early.
     */
    private boolean paused;
    /**
     * Set on the UI thread when a load stopped early while paused; onResume then loads again.
     */
    private boolean loadInterrupted;
    /**
     * Adapter position of the row whose uninstall or delete was last started; onActivityResult
     * reads that row back from it.
     */
    private int clickedPosition;
    /**
     * Document tree granted by the last picker result, used to build the document URI of the file
     * to delete.
     */
    private Uri treeUri = null;

    // returns 0 if the entry is invalid, 1 if it is already processed, 2 if it still needs action
    private int fillItem(HashMap<String, Object> item, ScanEntry e) {
        item.put("filepath", e.filePath);
        // An installed entry whose package is no longer present is switched to UnInstalled, so it
        // falls into the already-processed branch below and returns 1.
        if (e.installed) {
            if (!isInstalled(e.packageName)) {
                e.result.operator = ScanOperator.ePSOperator_UnInstalled;
            }
            item.put("state",getString(R.string.installed_process));
            item.put("AppIcon", getInstalledAppIcon(e.packageName));
            item.put("AppName", getInstalledAppLabel(e.packageName));
        } else {
            item.put("state", getString(R.string.apk_file));
            ApplicationInfo ai = getApkAppInfo(e.filePath);
            if (ai != null) {
                item.put("AppIcon", getAppIcon(ai));
                item.put("AppName", getAppName(ai));
            } else {
                // An APK that cannot be parsed is the only case that returns 0; the item is then
                // dropped and its entry removed from the cache.
                return 0;
            }
        }

        if (e.result.operator == ScanOperator.ePSOperator_UnInstall) {
            item.put("AppOperator", new StatusLabel(getString(R.string.uninstall_danger_app), ContextCompat.getColor(this, R.color.danger)));
            return 2;
        } else if (e.result.operator == ScanOperator.ePSOperator_Delete) {
            item.put("AppOperator", new StatusLabel(getString(R.string.delete_danger_app), ContextCompat.getColor(this, R.color.danger)));
            return 2;
        } else if (e.result.operator == ScanOperator.ePSOperator_UnInstalled) {
            item.put("AppOperator", new StatusLabel(getString(R.string.uninstalled_danger_app), ContextCompat.getColor(this, R.color.normal)));
            return 1;
        } else if (e.result.operator == ScanOperator.ePSOperator_Deleted) {
            item.put("AppOperator", new StatusLabel(getString(R.string.deleted_danger_app),  ContextCompat.getColor(this, R.color.normal)));
            return 1;
        }

        // Any operator not matched above is treated as still needing action, with no AppOperator
        // label set.
        return 2;
    }

    /**
     * Falls back to the package name if reading the label throws.
     */
    private String getAppName(ApplicationInfo ai) {
        String name;
        try {
            name = getPackageManager().getApplicationLabel(ai).toString();
        } catch (Exception ex) {
            name = ai.packageName;
        }
        return name;
    }

    /**
     * Walks the URI path backwards, collecting characters until it reaches a '/', and skips a ':'
     * only when it is the very last character. For "/tree/1234-ABCD:" it returns "1234-ABCD"; an
     * empty path returns "".
     */
    private String uriLastSegment(Uri uri) {
        String path = uri.getPath();
        String fileName = "";
        int i = path.length();
        while (i!=0 ) {
            if (i!=path.length()||path.charAt(i-1)!=':') {
                if (path.charAt(i-1)=='/') {
                    break;
                }
                fileName = path.charAt(i-1)+fileName;
            }
            i--;
        }
        return fileName;
    }

    /**
     * Runs on the UI thread from the Handler, so the adapter's list is never changed from the
     * loader thread.
     */
    private void addItems(List<HashMap<String, Object>> newItems) {
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    private Drawable getAppIcon(ApplicationInfo ai) {
        return ai.loadIcon(getPackageManager());
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed.
     */
    private boolean isInstalled(String packageName) {
        boolean exist = true;
        try {
            getPackageManager().getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            exist = false;
        }
        return exist;
    }

    /**
     * Parses the APK archive without installing it. Pointing sourceDir and publicSourceDir at the
     * file lets icon and label loading read resources from the archive. Returns null when the file
     * cannot be parsed.
     */
    private ApplicationInfo getApkAppInfo(String fileName) {
        PackageInfo
                pi = getPackageManager().getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES);
        if (pi == null) {
            return null;
        } else {
            pi.applicationInfo.sourceDir = fileName;
            pi.applicationInfo.publicSourceDir = fileName;
            return pi.applicationInfo;
        }
    }

    /**
     * Falls back to the package name when the package is not installed.
     */
    private String getInstalledAppLabel(String packageName) {
        String name;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            name = getPackageManager().getApplicationLabel(appInfo).toString();
        } catch (NameNotFoundException e) {
            name = packageName;
        }
        return name;
    }

    /**
     * Binds the four row keys to the four views of the row layout, installs the click handler and
     * starts the first load.
     */
    private void setupHeader() {
        listView = (ListView)findViewById(R.id.danger_app_listview);
        items = new ArrayList<HashMap<String,Object>>();
        adapter = new SimpleAdapter(
                this,
                items,
                R.layout.layout_li_mtt_mbt_rt_ri,
                new String[] {"AppIcon","AppName","state", "AppOperator"},
                new int[]{R.id.image1, R.id.text1, R.id.text2, R.id.text3}

        );
        adapter.setViewBinder(new ListViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> app = (HashMap<String, Object>)parent.getItemAtPosition(position);
                String filePath = (String) app.get("filepath");
                // Entries are removed from the cache once processed or found invalid, so a null
                // lookup means this row has already been handled.
                final ScanEntry scanEntry = dangerStore.getEntries().get(filePath);

                if (scanEntry == null) {
                    showToastRes(R.string.danger_app_has_uninstalled);
                    return;
                }
                // Hands off to the system uninstall screen with request code 0; the outcome is
                // checked in onActivityResult.
                if(scanEntry.result.operator == ScanOperator.ePSOperator_UnInstall) {
                    clickedPosition = position;
                    Uri packageURI = Uri.fromParts("package", scanEntry.packageName, null);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivityForResult(uninstallIntent, 0);
                } else if (scanEntry.result.operator == ScanOperator.ePSOperator_Delete) {
                    clickedPosition = position;
                    boolean delFlag = true;
                    try{
                        File file = new File(scanEntry.filePath);
                        delFlag = file.delete();
                        // On success the entry is marked Deleted, its row relabelled in place and
                        // the entry removed from the cache, all without a reload.
                        if (delFlag) {
                            scanEntry.result.operator = ScanOperator.ePSOperator_Deleted;
                            app.put("AppOperator", new StatusLabel(getString(R.string.deleted_danger_app), ContextCompat.getColor(DangerAppActivity.this, R.color.normal)));
                            adapter.notifyDataSetChanged();
                            dangerStore.removeEntry(scanEntry.filePath);
                        }
                        // When the direct delete fails on API 21+, the user is asked to pick a
                        // document tree (request code 1) so the file can be deleted through
                        // DocumentsContract instead.
                        if(!delFlag && Build.VERSION.SDK_INT>=21) {
                            Intent storageAccessFrameWork = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(storageAccessFrameWork, 1);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }});
        startLoading();
    }

    /**
     * Each call starts a new thread that runs loadDangerItems.
     */
    private void startLoading() {
        new Thread() {
            @Override public void run() {
                loadDangerItems();
            }
        }.start();
    }

    /**
     * A package that cannot be found falls back to the system's default app icon;
     * Context.getDrawable(int) exists only from API 21, hence the two branches.
     */
    private Drawable getInstalledAppIcon(String packageName) {
        try {
            return  getPackageManager().getApplicationIcon(packageName);
        } catch (NameNotFoundException e) {
            if(Build.VERSION.SDK_INT >= 21)
            {
               return getDrawable(android.R.drawable.sym_def_app_icon);
            }else{
                @SuppressWarnings("deprecation")
                Drawable drawable = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                return drawable;
            }
        }
    }

    /**
     * Must run on the UI thread because it clears the adapter's list before starting a fresh load.
     */
    private void reloadDangerItems() {
        items.clear();
        adapter.notifyDataSetChanged();
        showLoading();
        startLoading();
    }

    /**
     * Runs on the loader thread. Holding the entries map's lock covers the whole walk and the
     * removal of invalid and processed entries afterwards. Rows go to the Handler as what 1 with a
     * batch, and the final message carries arg1 = 1 when the walk stopped early.
     */
    private void loadDangerItems() {
        // Cleared at the start so that a load started while the activity is visible is not stopped
        // by a stale flag.
        paused = false;
        List<HashMap<String, Object>> newItems = null;
        List<String> delPackages;
        Map<String, ScanEntry> entries = dangerStore.getEntries();
        synchronized (entries) {
            delPackages = new ArrayList<String>();
            Iterator<String> itr = entries.keySet().iterator();
            // A pause ends the walk before the next entry; the entries not yet visited are handled
            // by a later reload.
            while(itr.hasNext() && !paused) {
                String filePath = itr.next();
                // A new batch list is created lazily after each flush, so null means no rows are
                // pending.
                if (newItems == null) {
                    newItems = new ArrayList<HashMap<String, Object>>();
                }
                ScanEntry e = entries.get(filePath);
                HashMap<String, Object> item = new HashMap<String, Object>();
                int ret = fillItem(item, e);
                // Code 0 drops the row and marks the entry for removal; code 1 keeps the row but
                // also marks the entry, since its action is already done.
                if (ret == 0) {
                    //invalid, del from cache
                    delPackages.add(e.filePath);
                    continue;
                } else if (ret == 1) {
                    //processed, del from cache but keep for display
                    delPackages.add(e.filePath);
                }
                newItems.add(item);
                //deliver items to the UI in batches
                if (newItems.size() > 10) {
                    handler.sendMessage(Message.obtain(handler, 1, newItems));
                    newItems = null;
                }
            }
            // 1 when the pause stopped the loop while keys remained, which tells the Handler a
            // reload is needed.
            int interrupted = itr.hasNext() ? 1 : 0;
            // Removal is deferred until the iteration has finished and happens while the lock is
            // still held.
            dangerStore.removeEntries(delPackages);
            // With no pending rows the final message is what 2, which hides the spinner and sets
            // the empty view; the ListView shows that view only while the adapter is empty.
            if (newItems == null || newItems.size() == 0) {
                handler.sendMessage(Message.obtain(handler, 2, interrupted, 0, null));
            } else {
                handler.sendMessage(Message.obtain(handler, 1, interrupted, 0, newItems));
            }
        }
    }

    /**
     * Created during field initialisation on the main thread, so messages are handled there. what
     * 1 carries a batch of rows, what 2 marks the end with nothing more to add.
     */
    private Handler handler = new Handler(){

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    addItems((List<HashMap<String,Object>>) msg.obj);
                    hideLoading();
                    break;
                case 2:
                    hideLoading();
                    listView.setEmptyView(findViewById(R.id.danger_app_empty_view));
                    break;
            }
            // If still paused, the reload waits for onResume; if the activity has already resumed,
            // the reload starts right away.
            if (msg.arg1 == 1) {
                if (paused) {
                    loadInterrupted = true;
                } else {
                    reloadDangerItems();
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Request 1 returns from the document-tree picker and acts only on RESULT_OK; request 0
     * returns from the uninstall screen and is checked whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(RESULT_OK == resultCode){
            if(1 == requestCode && Build.VERSION.SDK_INT>=21){
                @SuppressWarnings("unchecked")
                HashMap<String, Object> app = (HashMap<String, Object>)adapter.getItem(clickedPosition);
                String filePath = (String) app.get("filepath");
                // Strips the "/storage/<volume>/" or "/storage/emulated/<user>/" prefix, leaving a
                // path from the volume root: "/storage/1234-ABCD/Download/a.apk" gives "Download/a.apk".
                java.util.regex.Pattern p = java.util.regex.Pattern.compile("/storage/(emulated/[0-9]+|([A-z0-9]|-)+)/");
                java.util.regex.Matcher m= p.matcher(filePath);
                String delFilePath = m.replaceAll("");
                // Keeps read and write access to the chosen tree beyond this activity's lifetime.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                treeUri = data.getData();
                // Builds the document ID as "<volume>:<relative path>"; a tree "/tree/1234-ABCD:"
                // and the path "Download/a.apk" give "1234-ABCD:Download/a.apk".
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, uriLastSegment(treeUri)+":"+delFilePath);
                // deleteDocument is called only in edition 107; if it throws, the row and cache
                // are left unchanged and the method returns early.
                if (EditionConfig.isEdition107()) {
                    try {
                        DocumentsContract.deleteDocument(getContentResolver(), documentUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }
                }
                ScanEntry scanSate = dangerStore.getEntries().get(filePath);
                scanSate.result.operator = ScanOperator.ePSOperator_Deleted;
                app.put("AppOperator", new StatusLabel(getString(R.string.deleted_danger_app), ContextCompat.getColor(this, R.color.normal)));
                adapter.notifyDataSetChanged();
                dangerStore.removeEntry(scanSate.filePath);
            }
        }

        // The uninstall screen reports no usable outcome here, so the row is marked uninstalled
        // only when the entry's file no longer exists on disk.
        if(requestCode == 0) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> app = (HashMap<String, Object>)adapter.getItem(clickedPosition);
            String filePath = (String) app.get("filepath");
            ScanEntry scanSate = dangerStore.getEntries().get(filePath);
            File file = new File(scanSate.filePath);
            if(!file.exists()) {
                app.put("AppOperator", new StatusLabel(getString(R.string.uninstalled_danger_app), ContextCompat.getColor(this, R.color.normal)));
                adapter.notifyDataSetChanged();
                dangerStore.removeEntry(scanSate.filePath);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.danger_app_list_title);
        setContentLayout(R.layout.activity_anti_scan_danger_app);
        super.onCreate(savedInstanceState);
        // dangerStore must be set before setupHeader, whose loader thread reads it at once.
        dangerStore = ScanCache.getInstance(this.getApplicationContext());
        showLoading();
        setupHeader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (loadInterrupted) {
            loadInterrupted = false;
            reloadDangerItems();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

}
