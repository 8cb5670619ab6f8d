/*
 * Shows the rows of the "defenselog" table in id order. An AsyncTask reads them on a background
 * thread and publishes each row to the list as soon as it is built. Each row shows the stored app
 * name and action time plus a status label chosen from the stored code, or an "uninstalled" label
 * when the package is no longer present. Tapping a row asks for confirmation, then deletes the log
 * rows with the same action time. onPause cancels an unfinished load, and onResume starts a fresh
 * one after a cancel.
 */
package jp.velberia.kmsplus.anti;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.StatusLabel;

public class DefenseLogActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list of the adapter, changed only on the UI thread: through progress updates, row
     * removal and onResume.
     */
    List<HashMap<String, Object>> logItems;
    SimpleAdapter adapter;
    CornerListView listView;
    /**
     * The current load; onResume replaces it after a cancel, because an AsyncTask instance can be
     * executed only once.
     */
    LogLoadTask loadTask;

    /**
     * Takes no input, publishes one row map per progress update and returns no result.
     */
    class LogLoadTask extends AsyncTask<Void, HashMap<String,Object>, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return loadLogs(params);
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override protected void onProgressUpdate(HashMap<String, Object>... values) {
            addLogItem(values);
        }

        @Override protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        /**
         * Runs on the UI thread through onProgressUpdate; each publishProgress call carries
         * exactly one map, read from values[0].
         */
        protected void addLogItem(HashMap<String, Object>... values) {
            super.onProgressUpdate(values);
            HashMap<String, Object> map = values[0];
            logItems.add(map);
            adapter.notifyDataSetChanged();
        }

        /**
         * Runs on the background thread. It queries every column of defenselog ordered by id and
         * builds a row map for each cursor row.
         */
        protected Void loadLogs(Void... params) {
            ScanDbHelper mdbHelper = new ScanDbHelper(DefenseLogActivity.this, "anti_scan_db", null, 2);
            SQLiteDatabase db = mdbHelper.getReadableDatabase();
            Cursor c = db.query("defenselog", null, null, null, null, null, "id asc");
            PackageManager pm = getPackageManager();

            int columnId = c.getColumnIndex("id");
            int columnPackName = c.getColumnIndex("packagename");
            // The action code is stored in the column named "sate".
            int columnAction = c.getColumnIndex("sate");
            int columnActionTime = c.getColumnIndex("actiontime");
            int columnAppName = c.getColumnIndex("appName");

            // On an empty table, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // A cancel ends the loop early; the cursor and database are still closed below.
                if (isCancelled()) break;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", c.getInt(columnId));
                map.put("AppName", c.getString(columnAppName));
                map.put("PackageName", c.getString(columnPackName));
                String packageName = c.getString(columnPackName);
                try {
                    // If the package is no longer installed, the lookup throws and the catch block
                    // replaces both icon and status, ignoring the stored code. Codes other than 1
                    // to 3 leave State unset.
                    map.put("Icon", pm.getApplicationIcon(packageName));
                    int logAction = c.getInt(columnAction);
                    // 3: dangerous, 2: safe, 1: unknown
                    if (logAction == 3)
                        map.put("State", new StatusLabel(getString(R.string.app_danger), ContextCompat.getColor(DefenseLogActivity.this.getBaseContext(), R.color.danger)));
                    else if (logAction == 2)
                        map.put("State", new StatusLabel(getString(R.string.app_safe), ContextCompat.getColor(DefenseLogActivity.this.getBaseContext(), R.color.normal)));
                    else if (logAction == 1)
                        map.put("State", new StatusLabel(getString(R.string.app_unknown), ContextCompat.getColor(DefenseLogActivity.this.getBaseContext(), R.color.normal)));

                } catch (NameNotFoundException e) {
                    Log.d("defenselog", "show failed: " + packageName);
                    map.put("Icon", R.drawable.appmgr_installed);
                    map.put("State", new StatusLabel(getString(R.string.app_uninstalled), ContextCompat.getColor(DefenseLogActivity.this.getBaseContext(), R.color.normal)));
                }
                // The localized prefix is joined to the raw actiontime with a space; removeLogItem
                // strips it off again to rebuild the key.
                map.put("InstalledTime", getString(R.string.app_installed_time) + " " + c.getString(columnActionTime));
                publishProgress(map);
                c.moveToNext();
            }

            c.close();
            db.close();

            return null;
        }

        /**
         * Called only from onPostExecute, which AsyncTask skips for a cancelled task, so the
         * spinner is hidden and the empty view set only after a complete load.
         */
        protected void finishLoad(Void result) {
            super.onPostExecute(result);
            hideLoading();
            listView.setEmptyView(findViewById(R.id.anti_scan_defense_log_empty_view));
        }
    }

    private void setupHeader() {
        logItems = new ArrayList<HashMap<String,Object>>();
        adapter = new SimpleAdapter(
                this,
                logItems,
                R.layout.layout_li_mtt_mbt_rt_ri,
                new String[] {"Icon", "AppName", "InstalledTime", "State"},
                new int[]{R.id.image1, R.id.text1, R.id.text2, R.id.text3}

        );
        adapter.setViewBinder(new ListViewBinder());
        listView = (CornerListView)findViewById(R.id.anti_scan_defense_log_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the raw action time by removing the "<prefix> " part; for the display text "P X" it
     * deletes the database rows whose actiontime is "X". All rows with that time are deleted, but
     * only this list row is removed.
     */
    private void removeLogItem(int position) {
        HashMap<String, Object> item = logItems.get(position);
        String actionTime = (String) item.get("InstalledTime");
        actionTime = actionTime.replace(getString(R.string.app_installed_time) + " ", "");
        deleteLogByTime(actionTime);
        logItems.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens its own helper with the same name and version as the loader, and closes the database
     * after the delete.
     */
    private void deleteLogByTime(String actionTime) {
        ScanDbHelper mdbHelper = new ScanDbHelper(this, "anti_scan_db", null, 2);
        SQLiteDatabase db = mdbHelper.getReadableDatabase();
        db.delete("defenselog", "actiontime=?", new String[] { actionTime });
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_defense_log_titile);
        setContentLayout(R.layout.activity_anti_scan_defense_log);
        super.onCreate(savedInstanceState);

        // setupHeader creates the list and adapter that the first progress update appends to, so
        // it must run before the task starts.
        setupHeader();
        loadTask = new LogLoadTask();
        loadTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        DialogUtils.showTipDialog(
                this,
                0,
                R.string.delete_defenselog_dialog_title,
                R.string.delete_defenselog_dialog_msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeLogItem(position);
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) does not interrupt the thread; the loop sees isCancelled() before the
            // next row and stops.
            loadTask.cancel(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a load cancelled by onPause is restarted; the partial list is cleared first so rows
        // are not duplicated.
        if (loadTask != null && loadTask.isCancelled()) {
            logItems.clear();
            adapter.notifyDataSetChanged();
            loadTask = new LogLoadTask();
            loadTask.execute();
        }
    }
}
