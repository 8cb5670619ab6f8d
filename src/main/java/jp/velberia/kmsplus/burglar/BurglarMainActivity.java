/*
 * Hub screen for the anti-theft feature. From Lollipop on, onCreate starts a chain of permission
 * steps: SMS, location, usage stats, do-not-disturb, then overlay drawing. Each step calls the
 * next once its check passes. When a step has to wait for a dialog or a settings screen, it
 * continues only when onRequestPermissionsResult or onActivityResult re-runs it with that step's
 * request code. The "burglared phone" button and the action menu are built only at the end of the
 * chain, or directly on older versions. onResume rebuilds the top row from BurglarPrefs, and a
 * background thread starts PhoneSafeService when it is not found running.
 */
package jp.velberia.kmsplus.burglar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.PhoneSafeService;

public class BurglarMainActivity extends BaseActivity {

    private final String tag = "BurglarMainActivity";

    /**
     * One request code per chain step; the result callbacks compare against these to re-run the
     * matching step.
     */
    private final int smsRequestCode = 10000;
    private final int locationRequestCode = 10001;
    private final int adminRequestCode = 10002;
    private final int overlayRequestCode = 10003;
    private final int alertRequestCode = 10004;

    /**
     * Each menu row is a HashMap whose "OnClick" entry holds a Callback; a row without one does
     * nothing when tapped.
     */
    class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
            Callback perform = (Callback) item.get("OnClick");
            if (perform != null) {
                perform.perform();
            }
        }

    }

    /**
     * Puts key[i] with value[i] into one row map and appends it. value needs at least as many
     * entries as key, or the loop throws ArrayIndexOutOfBoundsException. For example, keys {Image,
     * Desc, OnClick} with three values give one three-entry row.
     */
    private void addMenuItem(List<HashMap<String, Object>> data, String[] key, Object[] value) {
        HashMap<String, Object> menuItem = new HashMap<String, Object>();
        int index = 0;
        for (String k : key) {
            menuItem.put(k, value[index]);
            index++;
        }
        data.add(menuItem);
    }

    /**
     * First chain step. It moves on to location only when checkPermissions reports success;
     * otherwise the chain waits until a result callback calls this again with smsRequestCode.
     */
    private void requestSmsPermission() {

        // request sms permission
        boolean verifyOk = AppUtils.checkPermissions(getBaseContext(),
                BurglarMainActivity.this,
                new String[] { Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS },
                this.getResources().getString(R.string.splash_sms_auth),
                smsRequestCode, smsRequestCode);

        if (verifyOk) {
            Log.d(tag, "sms permission granted");
            requestLocationPermission();
        }

    }

    /**
     * Second step, same pattern: success leads to requestAdminPermission, otherwise the step
     * resumes through locationRequestCode.
     */
    private void requestLocationPermission() {
        boolean verifyOk = AppUtils.checkPermissions(getBaseContext(),
                BurglarMainActivity.this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                this.getResources().getString(R.string.splash_location_auth),
                locationRequestCode, locationRequestCode);

        if (verifyOk) {
            Log.d(tag, "location permission granted");
            requestAdminPermission();
        }
    }

    /**
     * Continues to the do-not-disturb step when checkUsageStatsPermission returns true; otherwise
     * onActivityResult re-enters here with adminRequestCode.
     */
    private void requestAdminPermission() {
        if (AppUtils.checkUsageStatsPermission(this, adminRequestCode)) {
            requestAlertPermission();
        }
    }

    /**
     * Continues to the overlay step when checkDoNotDisturbPermission returns true; otherwise
     * onActivityResult re-enters here with alertRequestCode.
     */
    private void requestAlertPermission() {
        if (AppUtils.checkDoNotDisturbPermission(this, alertRequestCode)) {
            requestOverlayPermission();
        }
    }

    /**
     * Last step. With overlay permission it builds the button and the menu. Without it, it shows
     * the settings dialog, and onActivityResult then finishes the activity if permission is still
     * missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestOverlayPermission() {
        // draw_overlays
        if (!AppUtils.canDrawOverlays(this)) {
            Log.d(tag, "permission denied");
            AppUtils.showOverlayPermissionDialog(this,
                    this.getResources().getString(R.string.splash_overlay_auth),
                    this.getPackageName(), overlayRequestCode);
        } else {
            setupBurglarButton();
            setupMenuList();
        }
    }

    /**
     * Bottom row of the grouped list; tapping it opens BurglarHandleActivity.
     */
    private void setupBurglarButton() {
        View burglared = findViewById(R.id.control_burglared_phone);
        burglared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(getBaseContext(), BurglarHandleActivity.class);
                startActivity(intent);

            }
        });
        burglared.setBackgroundResource(R.drawable.list_corner_round_bottom);
        ((TextView) burglared.findViewById(R.id.layout_lttext_lbtext_rimage_lttext))
                .setText(R.string.handle_burglared_phone);
        ((TextView) burglared.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext))
                .setText(R.string.handle_burglared_phone_explain);
        ((ImageView) burglared.findViewById(R.id.layout_lttext_lbtext_rimage_rimage))
                .setBackgroundResource(R.drawable.arrow_right);
    }

    /**
     * 加载防盗功能菜单
     */
    private void setupMenuList() {
        // Each row holds an icon resource, a label and an action object. The adapter binds only
        // Image and Desc into the row layout, so OnClick stays in the map for
        // MenuItemClickListener.
        ArrayList<HashMap<String, Object>> menuData = new ArrayList<HashMap<String, Object>>();

        String[] keys = new String[] { "Image", "Desc", "OnClick" };
        addMenuItem(menuData, keys, new Object[] { R.drawable.protection_suoding,
                getString(R.string.burglar_phone_lock), new LockPhoneAction(this) });
        addMenuItem(menuData, keys, new Object[] { R.drawable.protection_baojing,
                getString(R.string.burglar_phone_alarm_sound), new SoundAlarmAction(this) });
        addMenuItem(menuData, keys, new Object[] { R.drawable.protection_dingwei,
                getString(R.string.burglar_phone_location_find), new LocationAction(this) });
        addMenuItem(menuData, keys, new Object[] { R.drawable.protection_xiaohui,
                getString(R.string.burglar_phone_data_delete), new DeletePhoneDataAction(this) });
        addMenuItem(menuData, keys, new Object[] { R.drawable.protection_huanka,
                getString(R.string.burglar_phone_sms_notify), new SimNotifyAction(this) });

        SimpleAdapter menuAdapter = new SimpleAdapter(BurglarMainActivity.this,
                menuData,
                R.layout.layout_limage_mtext_rimage,
                new String[] { "Image", "Desc" },
                new int[] { R.id.layout_limage_mtext_rimage_limage,
                        R.id.layout_limage_mtext_rimage_mtext }
        );
        CornerListView listView = (CornerListView) findViewById(R.id.listview);
        listView.setAdapter(menuAdapter);
        listView.setSelector(R.drawable.list_corner_shape);
        listView.setOnItemClickListener(new MenuItemClickListener());
        listView.fitHeightToContent();

    }

    /**
     * Called from onResume, so the row follows BurglarPrefs after setup or settings screens close.
     * When the feature is on, the row shows the safe phone and opens SmsControlActivity. When it
     * is off, the row uses the danger style and starts setup, but only when a SIM is ready.
     */
    private void refreshOpenStatus() {
        View openView = findViewById(R.id.open_burglar);

        View.OnClickListener listener = null;
        // 视图基础设置
        openView.setBackgroundResource(R.drawable.list_corner_round_top);
        TextView openText = (TextView) openView.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
        ImageView rimage = (ImageView) openView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
        rimage.setBackgroundResource(R.drawable.arrow_right);
        TextView safePhoneView = (TextView) openView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);

        if (BurglarPrefs.isBurglarOpened(getBaseContext())) {
            openText.setText(R.string.burglar_opened_text);
            // The single-argument setTextAppearance exists from API 23; older versions need the
            // Context overload.
            if (Build.VERSION.SDK_INT >= 23) {
                openText.setTextAppearance(R.style.myTextApprearence_medium_light);
            } else {
                openText.setTextAppearance(getBaseContext(), R.style.myTextApprearence_medium_light);
            }
            safePhoneView.setText(getString(R.string.set_safephone) + ":" + BurglarPrefs.getSafePhone(getBaseContext()));
            safePhoneView.setVisibility(View.VISIBLE);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(BurglarMainActivity.this, SmsControlActivity.class);
                    startActivity(intent);

                }
            };
        } else {
            openText.setText(R.string.burglar_no_opened);
            if (Build.VERSION.SDK_INT >= 23) {
                openText.setTextAppearance(R.style.myTextApprearence_medium_danger);
            } else {
                openText.setTextAppearance(getBaseContext(), R.style.myTextApprearence_medium_danger);
            }
            safePhoneView.setVisibility(View.GONE);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Setup stores SIM info at its end, so it is refused without a ready SIM and a
                    // toast is shown instead.
                    if (BurglarSimChecker.isSimReady(BurglarMainActivity.this.getBaseContext())) {
                        Intent intent = new Intent(BurglarMainActivity.this, BurglarOpenSet1Activity.class);
                        startActivity(intent);
                    } else {
                        showToastRes(R.string.invalid_sim);
                    }
                }
            };
        }
        openView.setOnClickListener(listener);

    }

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getBaseContext(), BurglarSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 启动服务
     */
    private void ensureServiceRunning() {

        // Runs off the main thread so the service lookup does not hold up onCreate.
        new Thread() {
            @Override
            public void run() {

                boolean serviceRunning = false;

                String serviceName = PhoneSafeService.class.getName();

                super.run();
                // 将要运行的服务全部取出来
                ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Looks at no more than 30 running services. From Android O this call returns only
                // the app's own services, which is enough to find PhoneSafeService.
                List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(30);
                for (ActivityManager.RunningServiceInfo info : infos) {
                    // 一个个进行比较
                    String clsName = info.service.getClassName();
                    // Matches on the fully qualified class name; a match stops the search.
                    if (clsName.equals(serviceName)) {
                        serviceRunning = true;
                        break;
                    }
                }
                if (!serviceRunning) {
                    // 如果没有运行
                    Intent service = new Intent(getBaseContext(), PhoneSafeService.class);
                    startService(service);
                    Log.d(getClass().toString(), "service started");
                }


            }
        }.start();
    }

    /**
     * Re-enters the step that matches the request code, so the chain goes on from where it paused.
     * For overlay, a refusal closes the screen instead of leaving it without a menu.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == smsRequestCode) {
            requestSmsPermission();
        } else if (requestCode == locationRequestCode) {
            requestLocationPermission();
        } else if (requestCode == adminRequestCode) {
            requestAdminPermission();
        } else if (requestCode == alertRequestCode) {
            requestAlertPermission();
        } else if (overlayRequestCode == requestCode) {
            if (!AppUtils.canDrawOverlays(this)) {
                finish();
            } else {
                requestOverlayPermission();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are handed to BaseActivity before its onCreate runs.
        setTitleRes(R.string.title_burglar);
        setContentLayout(R.layout.activity_burglar_main);
        setSettingListener(settingsClickListener);
        super.onCreate(savedInstanceState);

        // Below Lollipop the button and menu are built directly. Otherwise they are built at the
        // end of the permission chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.requestSmsPermission();
        } else {
            this.setupBurglarButton();
            this.setupMenuList();
        }

        // Runs on every creation, whatever the permission chain does.
        ensureServiceRunning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(tag, "callback");
        // Only SMS and location use runtime permission dialogs. The other steps return through
        // onActivityResult. A permanent refusal ends the chain, since asking again is refused at once.
        if (AppUtils.isPermanentlyDenied(this, permissions, grantResults)) {
            return;
        }
        // Only the two runtime-dialog steps are re-entered here.
        if (requestCode == smsRequestCode) {
            requestSmsPermission();
        } else if (requestCode == locationRequestCode) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.refreshOpenStatus();
    }
}
