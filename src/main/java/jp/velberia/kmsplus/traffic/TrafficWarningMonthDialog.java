/*
 * Hosts a traffic-limit warning in an activity with no content of its own and draws it as an
 * overlay AlertDialog. The launching intent's extras decide between a daily-limit message and a
 * monthly one. The extras also fix warningType, which the checkbox uses to write the matching flag
 * and timestamp into TrafficPrefs. The dialog is built afresh in onResume and dismissed in
 * onPause. Closing it by either button or by back also finishes the activity, and the positive
 * button first starts TrafficSettingActivity.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.text.DecimalFormat;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.ScreenTracker;

public class TrafficWarningMonthDialog extends Activity {

    /**
     * Holds the dialog built by the latest onResume; onPause and the button handlers act on it.
     */
    private AlertDialog dialog;
    /**
     * Stays 1 (monthly) unless the extras mark a daily limit, which sets 2.
     */
    int warningType;

    private void showWarningDialog() {

        // Returns before building anything if the app may not draw overlays, so no dialog appears.
        if(!AppUtils.canDrawOverlays(this))
            return;
        
        warningType = 1;

        View v = getLayoutInflater().inflate(R.layout.layout_traffic_warning_dialog, null);
        Intent intent = this.getIntent();
        DecimalFormat df = new DecimalFormat("0.00");
        TextView textView = (TextView) v.findViewById(R.id.trafic_exceed_notifi);

        if (intent != null) {

            Bundle bundle = intent.getExtras();
            // The daily text formats the limit, today's usage and their difference: a limit of 200
            // with 260 used today gives an excess of 60. A missing bundle leaves the layout's
            // default text.
            if (bundle!=null&&bundle.getBoolean("daylimit")) {
                
                warningType = 2;
                
                double todayTrafic = bundle.getDouble("todaytrafic");
                long dailyLimitTrafic = bundle.getLong("daylimittrafic");

                textView.setText(String.format(getString(R.string.trafic_day_limit_notify), AppUtils.formatMegabytes(dailyLimitTrafic), AppUtils.formatMegabytes(todayTrafic), AppUtils.formatMegabytes((todayTrafic-dailyLimitTrafic))));
                
            } else if(bundle!=null){
                // Usage counts monthly plus base traffic: 700 plus 400 against a maximum of 1000
                // shows 1100 used and 100 over.
                double monthTraffic = bundle.getDouble("monthTraffic");
                double baseTrafic = bundle.getDouble("baseTraffic");
                double maxTraffic = bundle.getDouble("maxTraffic");
                textView.setText(String.format(getString(R.string.trafic_month_limit_notify), AppUtils.formatMegabytes(maxTraffic), AppUtils.formatMegabytes(monthTraffic+baseTrafic),AppUtils.formatMegabytes((monthTraffic+baseTrafic-maxTraffic)) ));
            }
            
        }
        CheckBox cb = (CheckBox) v.findViewById(R.id.cb_traffic_warn_dlg);
        cb.setVisibility(View.VISIBLE);
        
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                // Type 1 writes the monthly flag and type 2 the daily one. A timestamp is written
                // only when the box becomes checked.
                switch (warningType){
                    case 1:
                        TrafficPrefs.setMonthWarnCb(TrafficWarningMonthDialog.this,isChecked);
                        if(isChecked)
                            TrafficPrefs.setMonthWarnCbTime(TrafficWarningMonthDialog.this,Long.valueOf(System.currentTimeMillis()));
                        break;
                        
                    case 2:
                        TrafficPrefs.setDayWarnCb(TrafficWarningMonthDialog.this,isChecked);
                        if(isChecked){
                            TrafficPrefs.setDayWarnCbTime(TrafficWarningMonthDialog.this,System.currentTimeMillis());
                        }
                        break;
                }
            }
        });

        // The builder gets no content; the inflated view is put into the window after show().
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ((Button)v.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                TrafficWarningMonthDialog.this.finish();
            }
        });

        ((Button)v.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), TrafficSettingActivity.class);
                TrafficWarningMonthDialog.this.startActivity(intent);
                dialog.cancel();
                TrafficWarningMonthDialog.this.finish();
            }
        });

        dialog = builder.create();
        // API 26 and later need TYPE_APPLICATION_OVERLAY for this window; earlier releases take
        // TYPE_SYSTEM_ALERT.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setCanceledOnTouchOutside(false);
        // Handles back itself and returns true, so the dialog is dismissed and the activity
        // finished together; any other key returns false.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dialogInterface.dismiss();
                    TrafficWarningMonthDialog.this.finish();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
        // Must follow show(), since AlertDialog sets up its own content the first time it is shown
        // and would overwrite this view.
        dialog.getWindow().setContentView(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Each resume creates a new dialog, so the current one is closed here first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ScreenTracker.getInstance().trackPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        showWarningDialog();
        ScreenTracker.getInstance().trackResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        ScreenTracker.getInstance().trackStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        ScreenTracker.getInstance().trackStop(this);
        super.onStop();
    }

}
