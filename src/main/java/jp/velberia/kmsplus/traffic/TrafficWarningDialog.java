/*
 * Shows a warning that traffic has gone over a limit, as a system overlay dialog hosted by an
 * otherwise empty activity. On each resume it builds a fresh dialog whose text comes from the
 * launching intent's extras, either the daily-limit figures or the monthly ones, and on each pause
 * it dismisses that dialog. A checkbox stores a per-type flag in TrafficPrefs, with a timestamp
 * when checked. The buttons and the back key close the dialog and finish the activity, and the
 * positive button also opens TrafficSettingActivity.
 */
package jp.velberia.kmsplus.traffic;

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

public class TrafficWarningDialog extends Activity {
    /**
     * Rebuilt on every onResume and dismissed in onPause; the button listeners reach the current
     * dialog through this field.
     */
    private AlertDialog dialog;
    /**
     * 1 for the monthly warning, 2 for the daily one. It is set by showWarningDialog and read by
     * the checkbox listener to pick which prefs to write.
     */
    int warningType;

    private void showWarningDialog() {

        // Without overlay permission nothing is built or shown.
        if(!AppUtils.canDrawOverlays(this))
            return;

        warningType = 1;

        View v = getLayoutInflater().inflate(R.layout.layout_traffic_warning_dialog, null);
        Intent intent = this.getIntent();
        DecimalFormat df = new DecimalFormat("0.00");
        TextView textView = (TextView) v.findViewById(R.id.trafic_exceed_notifi);

        if (intent != null) {

            Bundle bundle = intent.getExtras();
            // A true "daylimit" extra picks the daily message, where the excess is today's traffic
            // minus the limit: a limit of 100 and 150 used today show 100, 150 and 50. With no
            // extras, the layout's text is kept and the type stays 1.
            if (bundle!=null&&bundle.getBoolean("daylimit")) {
                warningType = 2;
                double todayTrafic = bundle.getDouble("todaytrafic");
                long dailyLimitTrafic = bundle.getLong("daylimittrafic");
                textView.setText(String.format(getString(R.string.trafic_day_limit_notify), AppUtils.formatMegabytes(dailyLimitTrafic), AppUtils.formatMegabytes(todayTrafic), AppUtils.formatMegabytes((todayTrafic-dailyLimitTrafic))));
            } else if(bundle!=null){
                // The used figure is monthly plus base traffic, so 900 and 200 against a maximum
                // of 1000 show 1000, 1100 and 100.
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

                // Only checking the box stamps the time; unchecking clears the flag and leaves the
                // last stored time in place.
                switch (warningType){
                    case 1:
                        TrafficPrefs.setMonthWarnCb(TrafficWarningDialog.this,isChecked);
                        if(isChecked)
                            TrafficPrefs.setMonthWarnCbTime(TrafficWarningDialog.this,Long.valueOf(System.currentTimeMillis()));
                        break;

                    case 2:
                        TrafficPrefs.setDayWarnCb(TrafficWarningDialog.this,isChecked);
                        if(isChecked){
                            TrafficPrefs.setDayWarnCbTime(TrafficWarningDialog.this,System.currentTimeMillis());
                        }
                        break;
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ((Button)v.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                TrafficWarningDialog.this.finish();
            }
        });

        ((Button)v.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), TrafficSettingActivity.class);
                TrafficWarningDialog.this.startActivity(intent);
                dialog.cancel();
                TrafficWarningDialog.this.finish();
            }
        });

        dialog = builder.create();
        // From API 26, app overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setCanceledOnTouchOutside(false);
        // Back is consumed here: it dismisses the dialog and finishes the activity, so the empty
        // host is not left behind. Other keys pass through.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dialogInterface.dismiss();
                    TrafficWarningDialog.this.finish();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
        // The custom view is set after show() because AlertDialog installs its own layout when
        // first shown, which would replace a view set earlier.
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
        // Dismissed here because onResume always builds a new dialog; otherwise an old one could
        // stay on screen.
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
