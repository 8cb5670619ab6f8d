/*
 * Builds the app lock settings screen from two corner lists. Each list is backed by an ItemAdapter
 * over ListItem objects, and each item's recycle() serves as its click action. The first list
 * holds the camera switch stored in PreferenceStore and an error-count chooser, plus a privacy
 * password entry in one edition. The second list holds a password entry that opens the app lock
 * check screen. The camera option is forced off when the device lacks multiple cameras or the
 * CAMERA permission. Back navigation returns to AppLockActivity with clear-top.
 */
package jp.velberia.kmsplus.appLock;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.ArrowItemView;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.ListItem;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.ScreenOffFinisher;
import jp.velberia.kmsplus.SwitchSettingItem;
import jp.velberia.kmsplus.privacy.CheckPwdActivity;

/**
 * AppLock setting activity
 */

public class SettingActivity extends BaseActivity {

    private final String TAG = "SettingActivity";
    /**
     * Request code for the camera permission request.
     */
    private final int REQUEST_CODE = 10000;

    private final PreferenceStore settings = PreferenceStore.getInstance(this);

    /**
     * Reassigned after the first adapter takes its list, so this field ends up holding the second
     * list. The first adapter keeps its own reference.
     */
    ArrayList<ListItem> items = new ArrayList<ListItem>();

    /**
     * Only the switch's starting state; the toggle logic reads the stored value instead.
     */
    private boolean cameraEnabled;
    private ScreenOffFinisher cameraHelper;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.startActivityClearTop(SettingActivity.this, AppLockActivity.class);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.applock_setting);
        setContentLayout(R.layout.activity_applock_setting);
        setBackListener(backClickListener);
        super.onCreate(savedInstanceState);
        setupHeader();
    }

    private void setupHeader() {
        Log.d(TAG,"init");

        // camera init
        cameraHelper = new ScreenOffFinisher(this);
        // Registered here and unregistered in onDestroy.
        cameraHelper.register();

        CornerListView cv = (CornerListView) findViewById(R.id.cl_applock_setting);
        CornerListView cv_pwd = (CornerListView) findViewById(R.id.cl_applock_pwd_setting);

        // Without multiple cameras, both lists are disabled and grayed and the camera option is
        // stored as off. The items are still built below.
        if (!AppUtils.hasMultipleCameras(this)) {
            Log.d(TAG,"front camera is not available");
            settings.setInvaderSwitch(false);
            cv.setEnabled(false);
            cv.setBackgroundResource(R.drawable.circle_corner_gray);
            cv_pwd.setEnabled(false);
            cv_pwd.setBackgroundResource(R.drawable.circle_corner_gray);
        } else {
            Log.d(TAG,"front camera is available");
            cv.setBackgroundResource(R.drawable.circle_corner);
            cv_pwd.setBackgroundResource(R.drawable.circle_corner);
        }

        // The switch's starting state is read only after both checks, so it reflects any value
        // forced off here.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG,"no access camera");
            settings.setInvaderSwitch(false);
        }

        cameraEnabled = settings.isInvaderSwitchOn();
        items.add(new SwitchSettingItem(this, getString(R.string.applock_setting_camera), getString(R.string.applock_setting_camera_desc), cameraEnabled) {
            @Override
            public void recycle() {
                super.recycle();
                Log.d(TAG,"invader switch button is " + settings.isInvaderSwitchOn());
                if(settings.isInvaderSwitchOn()){
                    settings.setInvaderSwitch(false);
                } else {
                    settings.setInvaderSwitch(true);
                    requestCameraPermission();
                }
            }
        });

        // The stored value is a 0-based index into pwd_error_count and must stay within that
        // array's bounds.
        int pwdcount = settings.getInvaderPwdError();
        final String[] items_pwd = getResources().getStringArray(R.array.pwd_error_count);
        items.add(new ArrowItemView(this, getString(R.string.applock_setting_pwd_error_count), null, items_pwd[pwdcount]) {
            @Override
            public void recycle() {
                super.recycle();
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle(getString(R.string.applock_setting_pwd_error_count))
                        .setItems(items_pwd, new DialogInterface.OnClickListener() {
                            // id is the index of the tapped entry; it is saved and shown as the
                            // row's right text at once.
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(TAG, "which:" + id);
                                settings.setInvaderPwdError(id);
                                setRightText(items_pwd[id]);
                            }
                        })
                        .show();
            }
        });

        // The extra password entry is added only in this edition and opens CheckPwdActivity with
        // show_type 1.
        if(EditionConfig.isEdition107()){
            items.add(new ArrowItemView(this, getString(R.string.strPrivacySettingsItemChangePrivacyPassword), null, null) {
                @Override
                public void recycle() {
                    super.recycle();
                    Intent i= new Intent(SettingActivity.this, CheckPwdActivity.class);
                    i.putExtra("show_type", 1);
                    startActivity(i);
                }
            });
        }

        // item_applock_setting(camera_switch,pwd_num,change_password)
        ItemAdapter adapter = new ItemAdapter(items);
        cv.setAdapter(adapter);

        cv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns ItemAdapter.getItem, so the cast holds and recycle()
                // runs that row's action.
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                item.recycle();
            }
        });

        //  item_applock_setting(change_password)
        items = new ArrayList<>();
        items.add(new ArrowItemView(this, getString(R.string.strPrivacySettingsItemChangePrivacyPassword), null, null) {
            @Override
            public void recycle() {
                super.recycle();
                Intent i= new Intent(getBaseContext(), CheckAppLockPwdActivity.class);
                i.putExtra("show_type", 1);
                startActivity(i);
            }
        });
        ItemAdapter adapter_pwd = new ItemAdapter(items);
        cv_pwd.setAdapter(adapter_pwd);

        cv_pwd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"click item");
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                item.recycle();
            }
        });
    }

    /**
     * The only caller, the switch's recycle(), ignores the returned value.
     */
    private boolean requestCameraPermission() {
        if (AppUtils.checkPermission(getBaseContext(),
                this, Manifest.permission.CAMERA, getResources().getString(R.string.splash_camera_auth),
                REQUEST_CODE, REQUEST_CODE)) {

            return true;
        }

        return false;
    }

    /**
     * Row views come from each ListItem's getView; convertView is ignored and the row id is the
     * position.
     */
    class ItemAdapter extends BaseAdapter {
        private List<ListItem> items;

        public ItemAdapter(List<ListItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).getView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestory");

        // unregister
        if (cameraHelper != null) {
            cameraHelper.unregister();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG,"backpressed");
        AppUtils.startActivityClearTop(this, AppLockActivity.class);
    }
}
