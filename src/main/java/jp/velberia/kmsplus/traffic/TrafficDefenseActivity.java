/*
 * Shows today's and this month's mobile data use, the remaining monthly allowance, a Wi-Fi switch
 * and a daily usage chart, and refreshes the figures every 20 seconds while the screen is visible.
 * onCreate binds the switch rows. Each onResume calls setupHeader, which needs the draw-overlay
 * permission: without it a permission dialog is shown, and onActivityResult then either finishes
 * the activity or retries setupHeader. With the permission, setupHeader refreshes the switch,
 * shows the current TrafficSnapshot, builds the chart and starts an UpdateTask if none is running.
 * The task polls TrafficDefenseManager in the background and hands each snapshot to showTraffic
 * and bindChart on the UI thread.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.anti.AntiUtils;

public class TrafficDefenseActivity extends BaseActivity {
    /**
     * Holds the shared instance from TrafficDefenseManager.getInstance, set in onCreate; every
     * listener and UpdateTask read through it.
     */
    private TrafficDefenseManager trafficManager = null;
    /**
     * wifiOn mirrors the last known Wi-Fi state and decides which switch image is drawn;
     * mobileDataOn is only read and logged.
     */
    private boolean wifiOn = false;
    private boolean mobileDataOn = false;
    /**
     * This is non-null only while a refresh loop exists. setupHeader starts a task only when it is
     * null, and onPause clears it so that the next resume starts a fresh one.
     */
    private UpdateTask updateTask = null;
    /**
     * These are looked up and used only in edition 104; in other editions they stay null, and
     * showTraffic skips them behind the same check.
     */
    private TextView todayValueText;
    private TableRow todayRow;
    String tag = "TrafficDefenseActivity";

    /**
     * The request code passed to the overlay permission screen, and compared again in
     * onActivityResult.
     */
    private final static int overlayRequestCode = 0x00002710;

    /**
     * Fills a reusable row with a left icon, middle text and a right switch image. The click
     * listener goes only on the right image, so tapping the text does nothing.
     */
    private void bindSwitchRow(final View switchView, int drawable, int stringId, int iconDrawable,
                               OnClickListener onClickListener) {
        final ImageView imageview_left = (ImageView) switchView.findViewById(R.id.layout_limage_mtext_rimage_limage);
        imageview_left.setBackgroundResource(drawable);
        final TextView textView = (TextView) switchView.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        textView.setText(stringId);
        ImageView imageView = (ImageView) switchView.findViewById(R.id.layout_limage_mtext_rimage_rimage);
        imageView.setBackgroundResource(iconDrawable);
        if (onClickListener != null) {
            imageView.setOnClickListener(onClickListener);
        }
    }

    private void showTraffic(TrafficSnapshot sn) {
        // A null snapshot is ignored, which leaves the figures already shown on screen.
        if (sn == null)
            return;
        TextView tv = (TextView) findViewById(R.id.today_traffic_2g3g_value);
        tv.setText(AppUtils.formatKilobytes(sn.todayKilobytes));
        if (EditionConfig.isEdition104()) {

            // The day limit is stored in MB, so 500 becomes 512000 KB. The amount left goes
            // negative once today's use passes the limit.
            long limit = TrafficPrefs.getDayLimitTraffic(this) * 1024L;
            double todayLeft = limit - sn.todayKilobytes;
            todayValueText.setText(AppUtils.formatKilobytes(todayLeft));
        }
        tv = (TextView) findViewById(R.id.month_traffic_2g3g_value);
        // The stored base is in MB and is added to the measured month KB, e.g. a base of 100 adds
        // 102400.
        long b = TrafficPrefs.getBaseTraffic(this) * 1024L;
        tv.setText(AppUtils.formatKilobytes(sn.monthKilobytes + b));

        View v = findViewById(R.id.month_left_traffic_tablerow);
        // The remaining monthly amount comes from the manager rather than from sn. Its row is made
        // visible on every call, whatever the value.
        double remindKilobytes = this.trafficManager.getRemainingTraffic();
        v.setVisibility(View.VISIBLE);
        tv = (TextView) findViewById(R.id.month_left_2g3g_traffic);
        tv.setText(String.format("%s", AppUtils.formatKilobytes(remindKilobytes)));
    }

    private void setupHeader() {
        boolean permission = AppUtils.canDrawOverlays(this);
        // Without the overlay permission nothing else is refreshed or started. overlayRequestCode
        // is passed along so that onActivityResult can recognise the return from that screen.
        if (permission == false) {

            Log.d(tag, "permission denied");
            AppUtils.showOverlayPermissionDialog(this, getResources().getString(R.string.splash_overlay_auth), getPackageName(), overlayRequestCode);
        } else {
            Log.d(tag, "permission granted");
            refreshSwitchState();
            TrafficDefenseManager trafficDefenseManager = TrafficDefenseManager.getInstance(getBaseContext());
            showTraffic(trafficDefenseManager.getTrafficSnapshot());
            bindChart();

            // This guard stops a second loop when setupHeader runs twice in a row, for example
            // from onActivityResult and then from the onResume that follows it.
            if (null == updateTask) {
                updateTask = new UpdateTask();
                updateTask.execute();
            }
        }
    }

    private void initTodayRow() {
        if (EditionConfig.isEdition104()) {
            todayRow = (TableRow) findViewById(R.id.tr_today_traffic_left);
            todayValueText = (TextView) findViewById(R.id.tv_today_traffic_2g3g_left);
            todayRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Wi-Fi row uses the generic binder with a switch image and wifiClickListener. The mobile
     * row is filled by hand, with no switch image, and the whole row is clickable.
     */
    private void bindSwitches() {
        wifiOn = trafficManager.isWifiEnabled();
        bindSwitchRow(
                findViewById(R.id.fragment_traffic_defense_wifi_switch),
                R.drawable.device_access_network_wifi,
                R.string.traffic_wifi,
                wifiOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal, wifiClickListener);

        mobileDataOn = trafficManager.isMobileConnected();
        Log.i("tqtest", "onCreate switch is " + mobileDataOn);
        View mobileView = findViewById(R.id.fragment_traffic_defense_2g3g_switch);
        mobileView.setBackgroundResource(R.drawable.listview_item_bg);
        ImageView imageview_left = (ImageView) mobileView.findViewById(R.id.layout_limage_mtext_rimage_limage);
        imageview_left.setBackgroundResource(R.drawable.device_access_network_cell);
        TextView textView = (TextView) mobileView.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        textView.setText(R.string.traffic_2g3g);
        if (mobileView != null) {
            mobileView.setOnClickListener(mobileClickListener);
        }
    }

    /**
     * When AntiUtils.isChartAvailable is true, the inline chart is hidden and a row linking to
     * TrafficDefenseChartActivity is set up. Otherwise the chart is built inline from the daily
     * history and the link row is hidden. This runs on every progress update, so the inline chart
     * is rebuilt every 20 seconds, and removeAllViews keeps only one chart in the container.
     */
    private void bindChart() {
        if (AntiUtils.isChartAvailable(this)) {
            findViewById(R.id.traffic_defense_chart).setVisibility(View.GONE);
            View v = findViewById(R.id.traffic_defense_chart_item);
            v.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), TrafficDefenseChartActivity.class);
                    startActivity(intent);
                }
            });

            v.setBackgroundResource(R.drawable.list_corner_round_bottom);
            TextView tv = (TextView) v.findViewById(R.id.layout_ltext_rimage_ltext);
            tv.setText(R.string.traffic_defense_chart_item);
            ImageView iv = (ImageView) v.findViewById(R.id.layout_ltext_rimage_rimage);
            iv.setBackgroundResource(R.drawable.arrow_right);
        } else {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.traffic_defense_chart);
            TrafficChartBuilder trafficChartBuilder = new TrafficChartBuilder(getBaseContext());
            View chartView = trafficChartBuilder.createChart(trafficManager.getDailyTrafficHistory());
            linearLayout.removeAllViews();
            linearLayout.addView(chartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            findViewById(R.id.traffic_defense_chart_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The view here is the right switch image, because that is where bindSwitchRow attaches this
     * listener. On a device where isWifiAvailable is false, a toast is shown and the switch is
     * drawn as disabled.
     */
    private OnClickListener wifiClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int resId;
            if (trafficManager.isWifiAvailable()) {
                wifiOn = !wifiOn;
                // If setWifiEnabled2 reports failure, a toast is shown and the image keeps its
                // current look.
                if (!trafficManager.setWifiEnabled2(wifiOn)) {
                    showToastRes(R.string.operator_failed);
                    return;
                }
                resId = (wifiOn) ? R.drawable.switch_on_normal : R.drawable.switch_off_normal;
            } else {
                showToastRes(R.string.no_exist_wifi);
                resId = R.drawable.switch_off_disabled;
            }
            view.setBackgroundResource(resId);
        }
    };

    private OnClickListener mobileClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The mobile row does not toggle data; it only asks the manager to open a settings
            // screen through openWifiSettings.
            trafficManager.openWifiSettings();
        }
    };

    /**
     * Reads the Wi-Fi state again on each setupHeader, so the switch image matches changes made
     * while the screen was paused.
     */
    private void refreshSwitchState() {
        wifiOn = trafficManager.isWifiEnabled();
        final View wifiView = findViewById(R.id.fragment_traffic_defense_wifi_switch);
        ImageView rImageView = (ImageView) wifiView.findViewById(R.id.layout_limage_mtext_rimage_rimage);
        rImageView.setBackgroundResource((wifiOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal));

        mobileDataOn = trafficManager.isMobileConnected();
        Log.i("tqtest", "onResume(), mobile data is " + mobileDataOn);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user comes back from the permission screen still without overlay rights, the
        // activity closes; otherwise setup runs at once.
        if (overlayRequestCode == requestCode) {
            if (!AppUtils.canDrawOverlays(this)) {
                this.finish();
            } else {
                setupHeader();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title, layout and settings listener are handed over before BaseActivity.onCreate
        // runs; the manager and the view lookups come after it.
        setTitleRes(R.string.title_net_traffic_defense);
        setContentLayout(R.layout.activity_traffic_defense);
        setSettingListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), TrafficSettingActivity.class);
                startActivity(intent);
            }
        });
        super.onCreate(savedInstanceState);
        trafficManager = TrafficDefenseManager.getInstance(getBaseContext());
        initTodayRow();
        bindSwitches();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppUtils.canDrawOverlays(this)) {
            // stop only sets a flag, and the loop sees it after its current check or sleep, up to
            // 20 seconds later. Clearing the reference lets onResume start a new task.
            updateTask.stop();
        }
        updateTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupHeader();
    }

    /**
     * Each pass checks traffic, publishes a snapshot unless the task was stopped in the meantime,
     * then sleeps 20000 ms. An interruption is swallowed and the loop simply tests the flag again.
     */
    class UpdateTask extends AsyncTask<Void, TrafficSnapshot, Void> {
        /**
         * Set on the UI thread by stop and read on the background thread by the loop.
         */
        private boolean stopped = false;

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d("UpdateTask", "update thread start");
            while (!stopped) {
                LogHelper.debug2(tag, "aty  update traffic");
                trafficManager.checkTraffic();
                // Checking again after checkTraffic avoids publishing to a paused screen when stop
                // came in during the check.
                if (stopped)
                    break;
                publishProgress(trafficManager.getTrafficSnapshot());

                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                }
            }
            Log.d("UpdateTask", "update thread finish");
            return null;
        }

        public void stop() {
            stopped = true;
        }

        @Override
        protected void onProgressUpdate(TrafficSnapshot... values) {
            super.onProgressUpdate(values);
            showTraffic(values[0]);
            bindChart();
        }
    }
}
