/*
 * Drives the anti-scan screen, where a button toggles between starting and stopping a scan.
 * Results appear in a two-row list along with an icon, a counter and a status text. startScan runs
 * either an AntiScanner realtime monitor, when AntiUtils reports it available, or a full scan on
 * an AsyncTask through ScanProgressListener, which posts numbered messages to ScanResultHandler so
 * the UI updates run on the handler's thread. Scanned and danger counts come from the listener's
 * cache, which onPause saves before stopping everything. onCreate must configure title, layout and
 * settings listener before super.onCreate, and bindViews must run before initViews.
 */
package jp.velberia.kmsplus.anti;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.EditionConfig;

public class AntiScanMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Adapter over the two rows built in initViews: index 0 is the scan summary and index 1 the
     * scan log. refreshItem relies on these positions.
     */
    private SimpleAdapter resultAdapter;

    /**
     * Scan manager whose cache supplies the scanned and danger counts. It is created in initViews,
     * so isScanning and both count getters need initViews to have run first.
     */
    protected ScanProgressListener scanner;

    private Handler handler;

    private ImageView spinIcon;

    /**
     * Realtime monitor set by startRealtimeMonitor, and null until the first such start. The local
     * ScanTask in runScanTask shadows this name and is not stored here.
     */
    private AntiScanner scanTask;

    private ImageView appIcon;

    private TextView buttonText;

    private TextView infoText;

    private TextView countText;

    /**
     * Request code that pairs the overlay-permission dialog with onActivityResult.
     */
    private final int overlayRequestCode = 10000;

    /**
     * Shows the icon, counter and app name of the item being scanned. A null icon falls back to
     * the launcher icon, using getDrawable on API 21 and later and the Resources call below that.
     * The first call swaps the button text for the icon and counter.
     */
    private void showAppInfo(Drawable icon, String count, String info) {
        if (null == icon) {
            if (Build.VERSION.SDK_INT >= 21) {
                icon = getDrawable(R.drawable.ic_launcher);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_launcher);
            }
        }
        if (appIcon.getVisibility() != ImageView.VISIBLE) {
            appIcon.setVisibility(ImageView.VISIBLE);
            countText.setVisibility(TextView.VISIBLE);
            buttonText.setVisibility(TextView.INVISIBLE);
        }
        appIcon.setImageDrawable(icon);
        countText.setText(count);
        infoText.setText(info);
    }

    /**
     * Handles message 3, where arg2 and arg1 give current and total; for example, arg2=4 and
     * arg1=120 show 4/120.
     */
    private void handleScanProgress(Message result) {
        refreshItem(0);
        ScanEntry p = (ScanEntry) result.obj;
        if (null != p) {
            showAppInfo(p.icon, String.format("%d/%d", result.arg2, result.arg1),
                    p.appName);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleScanResult(Message result) {
        // Message 1 payload built in onPackageScanned, with the keys AppName, Count and appIcon.
        // An empty payload is skipped.
        HashMap<String, Object> data = (HashMap<String, Object>) result.obj;
        if (null == data) {
            return;
        }
        showAppInfo((Drawable) data.get("appIcon"), (String) data.get("Count"),
                (String) data.get("AppName"));

        refreshItem(0);
    }

    private void setStatusColor(int id) {
        buttonText.setTextColor(ContextCompat.getColor(this, id));
        infoText.setTextColor(ContextCompat.getColor(this, id));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the overlay settings, the screen closes if overlays are still denied. If
        // they are now allowed, checkOverlayPermission runs again and returns immediately.
        if (overlayRequestCode == requestCode) {
            if (!AppUtils.canDrawOverlays(this)) {
                finish();

            } else {
                checkOverlayPermission();
            }
        }
    }

    private void checkOverlayPermission() {
        // Skipped for the edition checked here or when overlays are already allowed. Otherwise the
        // dialog asks for them using overlayRequestCode.
        if (EditionConfig.isEdition108Alt() || AppUtils.canDrawOverlays(this)) {
            return;
        }
        Log.d("AntiScanMainActivity", "permission denied");
        AppUtils.showOverlayPermissionDialog(this, getResources().getString(R.string.splash_overlay_auth),
                getPackageName(), overlayRequestCode);
    }

    @Override
    public void onClick(View v) {
        // The scan button acts as a toggle, and isScanning decides which way it goes.
        if (isScanning()) {
            stopScan();
        } else {
            startScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title, layout and settings listener are set before super.onCreate. bindViews then looks
        // up views in that layout.
        setTitleRes(R.string.anti_scan);

        setContentLayout(R.layout.activity_anti_scan_main);

        setSettingListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(AntiScanMainActivity.this, AntiScanSettingActivity.class);
                startActivity(intent);
            }
        });

        super.onCreate(savedInstanceState);

        bindViews();

        initViews();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The file count reached so far is saved first. stopScan then halts both scan paths,
        // whether or not one is running.
        scanner.getCache().saveFileCount();
        stopScan();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Checked on every resume, so while overlays stay denied the prompt reappears each time
        // the screen returns, unless the edition check skips it.
        checkOverlayPermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Each time the window regains focus the results are redrawn. A scan starts automatically
        // while no file has been scanned yet, which includes the first display.
        if (hasFocus) {

            updateResultView();
            if (isScanEmpty()) {

                startScan();
            }
        }
    }

    private void showTipDialog() {

        ProtectionPromptDialog dlg = new ProtectionPromptDialog(this);

        dlg.show();

    }

    private void startScan() {
        startSpinAnimation();
        setStatusColor(R.color.inverse);
        // Realtime monitoring and the AsyncTask full scan are alternatives, and each call starts
        // only one of them.
        if (AntiUtils.isAntiScannerAvailable(this)) {
            startRealtimeMonitor();
        } else {
            runScanTask();
        }
    }

    private void stopScan() {

        stopSpinAnimation();
        // stopScanner and stopRealtimeMonitor each check for null, so when nothing has started
        // this only stops the spinner.
        stopScanner();
        stopRealtimeMonitor();
    }

    private void runScanTask() {
        // A new AsyncTask is made on each call, because an AsyncTask instance can execute only
        // once. It is not kept, so stopScan reaches this scan only through scanner.stop.
        ScanTask scanTask = new ScanTask();
        scanTask.execute();
    }

    private void startRealtimeMonitor() {
        // Replaces any earlier monitor reference; stopRealtimeMonitor acts only on the one stored
        // here.
        scanTask = new AntiScanner(this, handler);
        scanTask.start();
    }

    private void stopRealtimeMonitor() {
        if (scanTask != null) {
            scanTask.stop();
        }
    }

    private void stopScanner() {
        if (scanner != null) {
            scanner.stop();
            scanner.flushScanner();
        }
    }

    private void initViews() {

        // The handler must exist before the ScanProgressListener, because the listener's callbacks
        // post to it.
        handler = new ScanResultHandler(this);
        scanner = new ScanProgressListener(this);

        // The capacity of 2 matches the summary and log rows added below. SimpleAdapter binds the
        // Desc, Info and Goto values to the row's two texts and its image.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(2);
        resultAdapter = new SimpleAdapter(this, data, R.layout.layout_ltext_rtext_rimage,
                new String[]{"Desc", "Info", "Goto"}, new int[]{R.id.layout_ltext_rtext_rimage_ltext,
                R.id.layout_ltext_rtext_rimage_rtext, R.id.layout_ltext_rtext_rimage_rimage});

        HashMap<String, Object> first = new HashMap<String, Object>();
        // Each fillItem fills its own map, including the Tag read by the click listener and by
        // refreshItem.
        new ScanSummaryItem(scanner).fillItem(this, first);
        data.add(first);

        HashMap<String, Object> second = new HashMap<String, Object>();
        new ScanLogItem().fillItem(this, second);
        data.add(second);

        resultAdapter.setViewBinder(new ListViewBinder());

        CornerListView resultView = (CornerListView) findViewById(R.id.anti_scan_result_listview);
        resultView.setAdapter(resultAdapter);

        resultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                // Each row's "Tag" holds its ScanUiCallback. A click passes the toast to showToast,
                // whereas refreshItem passes the row map to onActivity.
                ScanUiCallback lsn = (ScanUiCallback) data.get("Tag");
                lsn.showToast(AntiScanMainActivity.this, getToast());
            }
        });

        ImageView button = (ImageView) findViewById(R.id.anti_scan_result_scanbutton);
        button.setOnClickListener(this);

        // Button images are decoded at 150x150 through AntiUtils. The touch listener shows the
        // pressed image on down and the normal image on any other action.
        button.setImageBitmap(AntiUtils.decodeScaledBitmap(getBaseContext(), R.drawable.anti_scan_btn_bg_normal_new, 150, 150));
        button.setVisibility(ImageView.VISIBLE);

        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    ((ImageView) v).setImageBitmap(AntiUtils.decodeScaledBitmap(getBaseContext(),
                            R.drawable.anti_scan_btn_bg_pressed_new, 150, 150));

                } else {

                    ((ImageView) v).setImageBitmap(AntiUtils.decodeScaledBitmap(getBaseContext(),
                            R.drawable.anti_scan_btn_bg_normal_new, 150, 150));
                }

                // Returning false leaves the touch event unconsumed, so the click listener still
                // fires onClick.
                return false;
            }

        });

        // The tip dialog appears when realtime scanning is unavailable, which is the same case in
        // which startScan falls back to the AsyncTask scan.
        if (!AntiUtils.isAntiScannerAvailable(this)) {

            showTipDialog();
        }
    }

    private void bindViews() {

        spinIcon = (ImageView) findViewById(R.id.anti_scan_result_spin_icon);
        spinIcon.setImageBitmap(AntiUtils.decodeScaledBitmap(getBaseContext(), R.drawable.anti_scan_btn_item_new, 150, 150));

        appIcon = (ImageView) findViewById(R.id.anti_scan_result_scanapp_icon);

        buttonText = (TextView) findViewById(R.id.anti_scan_result_scanbutton_text);

        infoText = (TextView) findViewById(R.id.anti_scan_result_scan_info);

        countText = (TextView) findViewById(R.id.anti_scan_result_scan_count);
    }

    private void stopSpinAnimation() {
        spinIcon.clearAnimation();
        spinIcon.setVisibility(ImageView.INVISIBLE);
    }

    private void startSpinAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.spin_rotate_left);
        spinIcon.setVisibility(ImageView.VISIBLE);
        spinIcon.startAnimation(anim);
    }

    private boolean hasDanger() {

        return getDangerCount() != 0;
    }

    /**
     * Once at least one file has been scanned, the progress icon and counter give way to a summary
     * text and a danger or safe verdict in a matching colour. For example, 120 files and 2 dangers
     * show the danger label in the danger colour. The log row refreshes in every case.
     */
    private void updateResultView() {

        if (getScannedCount() != 0) {

            stopSpinAnimation();

            appIcon.setVisibility(TextView.INVISIBLE);
            countText.setVisibility(TextView.INVISIBLE);

            // For 120 files and 2 dangers this produces the file-count label, 120, a comma, the
            // danger label and 2.
            String scanResult = String.format("%s%d,%s%d", getString(R.string.scan_file_count),
                    getScannedCount(), getString(R.string.find_danger_count), getDangerCount());
            infoText.setText(scanResult);

            int colorId = 0;

            if (hasDanger()) {
                // One edition shows fixed English words instead of the string resources.
                if (EditionConfig.isEdition216()) {
                    buttonText.setText("Bad");

                } else {

                    buttonText.setText(R.string.app_danger);
                }
                colorId = R.color.danger;

            } else {

                if (EditionConfig.isEdition216()) {
                    buttonText.setText("Great");

                } else {
                    buttonText.setText(R.string.app_safe);
                }

                colorId = R.color.inverse;
            }

            setStatusColor(colorId);

            buttonText.setVisibility(TextView.VISIBLE);

            if (getScannedCount() != 0) {
                refreshItem(0);
            }
        }

        refreshItem(1);
    }

    /**
     * Both counts read the listener's cache: this one gives the file count, and getDangerCount
     * uses the cache size.
     */
    int getScannedCount() {
        return scanner.getCache().getFileCount();
    }

    int getDangerCount() {
        return scanner.getCache().size();
    }

    private boolean isScanEmpty() {

        return getScannedCount() == 0;
    }

    /**
     * A scanner that is not ready counts as scanning, which covers the AsyncTask path. Otherwise,
     * scanning means a realtime monitor exists that has not finished.
     */
    private boolean isScanning() {

        if (!scanner.isReady()) {

            return true;
        }
        return scanTask != null && !scanTask.isFinished();
    }

    /**
     * Lets the row's ScanUiCallback update its own map, then redraws the list. The index must be 0
     * or 1, the two rows built in initViews.
     */
    @SuppressWarnings("unchecked")
    private void refreshItem(int index) {
        HashMap<String, Object> first = (HashMap<String, Object>) resultAdapter.getItem(index);
        ScanUiCallback lsn = (ScanUiCallback) first.get("Tag");
        lsn.onActivity(this, first);
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards scan callbacks to the handler as messages 1 and 2, so the UI work runs on the
     * handler's thread.
     */
    class ScanProgressListener extends AntiScanManager {

        public ScanProgressListener(Activity parent) {
            super(parent);
        }

        @Override
        public void onScanFinish() {

            Log.d("AntiScanLog", "Scan Finish");
            HashMap<String, Object> data = new HashMap<String, Object>();

            // Message 2 carries an empty map. The handler ignores the payload and just calls
            // updateResultView.
            Message msg = Message.obtain(handler, 2, data);

            handler.sendMessage(msg);

            super.onScanFinish();
        }

        @Override
        public void onPackageScanned(final ScanEntry entry, final int current, final int total) {

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("PackageName", entry.packageName);
            data.put("AppName", entry.appName);
            data.put("Count", String.format("%d/%d", current, total));

            data.put("appIcon", entry.icon);

            Message msg = Message.obtain(handler, 1, data);

            handler.sendMessage(msg);

            super.onPackageScanned(entry, current, total);

            // Sleeps 50 ms after each package, so 200 packages add at least 10 seconds to a scan.
            // An interrupt is swallowed and the scan continues.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {

            }

        }

    }

    /**
     * Holding the activity through a weak reference means queued messages do not keep it
     * reachable. Messages that arrive after the activity has been collected are dropped.
     */
    static class ScanResultHandler extends Handler {

        WeakReference<AntiScanMainActivity> activityRef;

        public ScanResultHandler(AntiScanMainActivity ctx) {
            activityRef = new WeakReference<AntiScanMainActivity>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {

            final AntiScanMainActivity ctx = activityRef.get();
            if (ctx == null) {
                return;
            }

            // Code 1 shows per-package progress, 2 and 4 redraw the results, 3 takes current and
            // total from arg2 and arg1, and 6 shows the tip dialog. Other codes are ignored.
            switch (msg.what) {
                case 1:
                    ctx.handleScanResult(msg);

                    break;
                case 2:
                case 4:

                    ctx.updateResultView();
                    break;
                case 3:
                    ctx.handleScanProgress(msg);

                    break;
                case 6:

                    ctx.showTipDialog();
                    break;
                default:
                    break;
            }
        }
    }

    class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... action) {

            // Runs the whole scan off the main thread, so progress reaches the UI only through the
            // listener's messages.
            scanner.runFullScan();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // After the scan, any danger opens DangerAppActivity. CLEAR_TOP closes activities
            // above an existing instance in the task instead of stacking a new one.
            if (hasDanger()) {

                Intent intent = new Intent();

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.setClass(AntiScanMainActivity.this.getBaseContext(), DangerAppActivity.class);

                startActivity(intent);
            }

            super.onPostExecute(result);
        }
    }

}
