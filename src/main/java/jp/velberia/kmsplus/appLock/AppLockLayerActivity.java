/*
 * Lock screen shown in front of a protected app, whose package arrives in the "pkg" extra. A typed
 * password is checked against the MD5 hex digest stored under "password" in PrivacySettings. On a
 * match it records the package in AppLockService.unlockedPkg and launches it, or opens
 * InvaderActivity when intruder capture is on and a cached photo exists. Wrong entries show a hint
 * and, with capture on, count up to the configured limit, at which point a camera helper takes a
 * picture and the time, package and limit are saved to PreferenceStore. Camera helpers are created
 * on a background thread in onResume and released in onPause and onDestroy.
 */
package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.privacy.PrivacySettings;

@SuppressLint("NewApi")
public class AppLockLayerActivity extends BaseActivity {

    private String lockedPackage;
    private PreferenceStore settings;
    /**
     * Number of wrong entries that triggers a capture, parsed from the string-array entry at the
     * index stored as the invader setting.
     */
    private int maxErrorCount;
    /**
     * Only one of the two helpers is created, chosen by API level 21; both stay null until the
     * onResume thread finishes and again after onPause.
     */
    private IntruderPhotoCapture camera2Helper;
    private CameraCapture legacyCameraHelper;
    /**
     * Wrong attempts since the last resume; onPause resets it to 0.
     */
    private int errorCount = 0;
    /**
     * Whether this file exists decides if InvaderActivity opens after a correct password.
     */
    private File invaderCacheFile;
    private final String TAG = "AppLockLayerActivity";

    /**
     * Hides the soft keyboard of the focused window when the screen pauses; any exception is only
     * printed.
     */
    private void setupHeader() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 画面の初期化
    private void initViews() {

        settings = PreferenceStore.getInstance(this);
        invaderCacheFile = new File(getCacheDir() + "/invader.jpg");

        Intent intent = getIntent();
        // This package is launched after a correct password and saved as the intruder package on
        // capture.
        lockedPackage = intent.getStringExtra("pkg");
        Log.d(TAG, "in:" + lockedPackage);

        int position = settings.getInvaderPwdError();
        String[] error_ary = getResources().getStringArray(
                R.array.pwd_error_count_corresponding);
        // For example, if the stored position is 2, the third string of the array is parsed as the
        // limit.
        this.maxErrorCount = Integer.parseInt(error_ary[position]);

        Button decideButton = (Button) findViewById(R.id.app_lock_layer_ok);
        Button backButton = (Button) findViewById(R.id.app_lock_layer_cancel);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ホーム画面に遷移
                if (!lockedPackage.isEmpty()) {
                    // Leaves for the home screen, but only when a package name was passed in.
                    goHome();
                }
            }
        });

        decideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView errMsg = (TextView) findViewById(R.id.app_lock_layer_hint);
                final EditText pwdText = (EditText) findViewById(R.id.app_lock_layer_pwd);
                String pwd = pwdText.getText().toString();
                // A correct entry is one whose hex-encoded MD5 digest equals this stored string;
                // if nothing is stored, the result is null and every entry counts as wrong.
                String oldPassword = new PrivacySettings(
                        AppLockLayerActivity.this).getStringSetting(
                        "password", null);
                MessageDigest md5 = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e1) {
                    e1.printStackTrace();
                }
                md5.update(pwd.getBytes());
                String base16Digest = HexUtils.toHexString(md5.digest());
                if (base16Digest.equals(oldPassword)) {
                    Log.d(TAG, "password is correct:" + lockedPackage);
                    // ロック画面をロックせず通すパッケージ名を保持
                    AppLockService.unlockedPkg = lockedPackage;
                    if (settings.isInvaderSwitchOn()) {
                        Log.d(TAG, "switch turns on");
                        // 侵入者ホトスチが有効な場合は、ビタ着画面を表示する
                        if (invaderCacheFile.exists()) {
                            Log.d(TAG, "cache file exists:");
                            Intent intent = new Intent();
                            intent.setClass(AppLockLayerActivity.this,
                                    InvaderActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                    AppUtils.startKnownApp(
                            AppLockLayerActivity.this, lockedPackage);

                    finish();
                } else {
                    errMsg.setVisibility(View.VISIBLE);
                    errMsg.setText(getString(R.string.app_lock_pwd_error));

                    if (settings.isInvaderSwitchOn()) {
                        Log.d(TAG,
                                "password error. mErrCount is "
                                        + String.valueOf(maxErrorCount));
                        // Counting only happens while the switch is on; with a limit of 3 the
                        // third wrong entry captures, and every later wrong entry captures again,
                        // because the count only resets in onPause.
                        errorCount++;
                        // カウントが設定されたエラーカウントに達した場合、ホトスチを行う
                        if (errorCount >= maxErrorCount) {
                            // EditTextからフォーカスを外し、ソフトキーボードを閉じる
                            pwdText.clearFocus();
                            InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            EditText pwText = (EditText) findViewById(R.id.app_lock_layer_pwd);
                            imManager.hideSoftInputFromWindow(
                                    pwText.getWindowToken(), 0);

                            try {
                                // If the helper is still null, the exception lands in the catch
                                // below, and the time, package and limit are not saved.
                                if (Build.VERSION.SDK_INT >= 21) {
                                    camera2Helper.openCamera(v);
                                } else {
                                    Log.d(TAG, "start 4.x camera");
                                    legacyCameraHelper.setPreviewAlpha(Float.valueOf("1"));
                                    legacyCameraHelper.takePicture();
                                }

                                // 上記拍照情報を保存する
                                settings.setInvaderTime(System.currentTimeMillis());
                                settings.setInvaderPkg(lockedPackage);
                                // Records the configured limit, not the running count.
                                settings.setInvaderTimes(maxErrorCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        });

    }

    /**
     * Starts the home screen in a new task and closes this lock screen.
     */
    private void goHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        try {
            setBackIconRes(R.drawable.main_icon);
            setTitleRes(R.string.app_lock_title);
            setContentLayout(R.layout.activity_app_lock_layer);
            // Views are initialised only after super.onCreate has applied the layout; any
            // exception is logged and the screen stays open.
            super.onCreate(savedInstanceState);

            initViews();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.debug2(TAG, " onCreate Exception:" + e);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases whichever camera helper exists, as onPause also does.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (camera2Helper != null) {
            camera2Helper.releaseCamera();
            camera2Helper = null;
        }

        if (legacyCameraHelper != null) {
            legacyCameraHelper.release();
            legacyCameraHelper = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // After going home, the key event is still passed on to super.
            if (!TextUtils.isEmpty(lockedPackage))
                goHome();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        setupHeader();

        if (camera2Helper != null) {
            camera2Helper.releaseCamera();
            camera2Helper = null;
        }
        if (legacyCameraHelper != null) {
            legacyCameraHelper.release();
            legacyCameraHelper = null;
        }

        // Each return to the screen starts a fresh wrong-attempt count.
        errorCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The catch only covers starting the thread; exceptions inside run are not caught here.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "create camera");
                    // The field is set only when construction finishes, so a capture right after
                    // resume can still find it null.
                    if (Build.VERSION.SDK_INT >= 21) {
                        camera2Helper = new IntruderPhotoCapture(AppLockLayerActivity.this);
                    } else {
                        legacyCameraHelper = new CameraCapture(AppLockLayerActivity.this);
                    }
                    Log.d(TAG, "create camera end");
                }
            }).start();


        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, " onResume Exception:" + ex);
        }
    }
}
