/*
 * Gates the app-lock screen behind the privacy-space master password. initView wires up the layout
 * and hashes the typed text with MD5, then compares the hex digest with the stored "password"
 * setting and opens AppLockActivity on a match. When no master password exists, it either
 * redirects to password setup or hides the input, depending on the edition. For edition 300,
 * setupBilling runs after initView and asks the billing helper whether the "applock" item is
 * owned; setControlsEnabled then either enables the form or greys it and shows a purchase dialog.
 * The upgrade flag stored in PreferenceStore decides when the query fails or there is no network.
 */
package jp.velberia.kmsplus.appLock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.billing.util.BillingHelper;
import jp.velberia.kmsplus.billing.util.BillingResult;
import jp.velberia.kmsplus.billing.util.Inventory;
import jp.velberia.kmsplus.billing.util.Purchase;
import jp.velberia.kmsplus.privacy.CheckPwdActivity;
import jp.velberia.kmsplus.privacy.PrivacySettings;

/**
 * アプリロック画面
 */
public class AppLockPwdActivity extends BaseActivity {
    private TextView hintView;
    private Button cancelButton;
    private Button okButton;
    private EditText passwordInput;
    /**
     * Assigned only in setupBilling, so the billing callbacks and the offline path rely on
     * setupBilling having run before they read it.
     */
    PreferenceStore mPreferenceStore;
    /**
     * Non-null only when setupBilling ran for a primary edition with a network connection; both
     * listeners and onActivityResult return early while it is null.
     */
    BillingHelper mHelper;
    /**
     * Set by the inventory query: true when a verified "applock" purchase exists or the stored
     * upgrade flag is already true.
     */
    boolean mIsPremium = false;
    private LinearLayout mTopLayout;

    private Button mGoSet;
    private String tag = "applockpwd";
    /**
     * Handed to the usage-stats permission check; a result carrying this code makes
     * onActivityResult run initView again.
     */
    private final int REQUEST_CODE = 10003;
    // 購入情報更新
    BillingHelper.InventoryListener mGotInventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(tag, "Query inventory finished.");
            if (mHelper == null) return;

            // On a failed query the stored upgrade flag alone decides, so a purchase recorded
            // earlier still unlocks the form.
            if (result.isFailure()) {
                setControlsEnabled(mPreferenceStore.getUpgradeApplock(false));
                return;
            }

            Log.d(tag, "Query inventory was successful.");

            Purchase dbPurchase = inventory.getPurchase("applock");
            // Either source grants access: with no purchase record but the stored flag true,
            // mIsPremium is still true; with a purchase whose payload fails verification and the
            // flag false, it is false.
            mIsPremium = ((null != dbPurchase && mHelper.verifyDeveloperPayload(dbPurchase)) || mPreferenceStore.getUpgradeApplock(false));
            Log.d(tag, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            setControlsEnabled(mIsPremium);
            // Only a positive result is persisted, so later failed or offline checks fall back to
            // true; a negative result never clears the flag.
            if (mIsPremium) {
                mPreferenceStore.setUpgradeApplock(true);
            }
        }
    };
    BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {

        // Callback for when a purchase is finished
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (mHelper == null) return;

            if (!result.isFailure()) {
                // 購入成功
                if (!mHelper.verifyDeveloperPayload(purchase)) return;
                // Reached only after the payload check passes; a success that fails verification
                // returns silently and leaves the controls as they were.
                Log.d(tag, "Purchase successful.");
                if (purchase.getSku().equals("applock")) {
                    Log.d(tag, "Purchase is private option.");

                    mPreferenceStore.setUpgradeApplock(true);
                    setControlsEnabled(true);
                }
            } else {
                // Response codes 7 and -1011 are handled like a completed purchase: the form
                // unlocks and the flag is stored. Any other failure only shows the cancellation
                // alert, and the controls stay disabled.
                if (result.getResponse() != 7 && result.getResponse() != -1011) {
                    showAlert("購入がキャンセルされました");
                } else {
                    setControlsEnabled(true);
                    showAlert("購入済みです");
                    mPreferenceStore.setUpgradeApplock(true);
                }
            }
        }
    };

    /**
     * Runs from onCreate and again when the usage-stats request returns, so each time it looks up
     * the views again and replaces every click listener.
     */
    private void initView() {
        Log.d(tag, "init");
        // Only on API 21 and above is REQUEST_CODE passed to AppUtils.checkUsageStatsPermission,
        // whose returning result re-enters initView through onActivityResult.
        if (Build.VERSION.SDK_INT >= 21) {
            AppUtils.checkUsageStatsPermission(this, REQUEST_CODE);
        }
        okButton = (Button) findViewById(R.id.app_lock_pwd_ok);
        cancelButton = (Button) findViewById(R.id.app_lock_pwd_cancel);
        hintView = (TextView) findViewById(R.id.app_lock_pwd_hint);
        TextView tipsView = (TextView) findViewById(R.id.app_lock_pwd_msg);

        passwordInput = (EditText) findViewById(R.id.app_lock_pwd_pwd);
        mTopLayout = (LinearLayout) findViewById(R.id.app_lock_top_linear);
        mGoSet = (Button) findViewById(R.id.app_lock_pwd_go_set);
        // 非表示パスワードを設定していない場合
        PrivacySettings mSettings = new PrivacySettings(AppLockPwdActivity.this);
        // A null "password" setting means no master password exists. Editions 103 and 107 jump
        // straight to CheckPwdActivity and close this screen. Other editions stay open but hide
        // the input and both buttons, so only the go-set button remains usable.
        if (mSettings.getStringSetting("password", null) == null) {
            if (EditionConfig.isEdition103() || EditionConfig.isEdition107()) {
                Intent intent = new Intent(getBaseContext(), CheckPwdActivity.class);
                startActivity(intent);
                finish();
            } else {
                tipsView.setText(getString(R.string.app_lock_please_open_privacy_space));
                passwordInput.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // With a master password present the go-set button is always hidden, so the listeners
            // attached below matter only in the no-password case.
            if (!EditionConfig.isEdition103() && !EditionConfig.isEdition107()) {
                tipsView.setText(getString(R.string.app_lock_input_privacy_space_pwd));
            }
            // 非表示ボタンエリアを非表示にする
            mGoSet.setVisibility(View.GONE);
        }

        // Edition 107 sends the go-set button to CheckPwdActivity; every other edition opens
        // CheckAppLockPwdActivity with show_type 2, which saves a new password and comes back to
        // this screen.
        if (EditionConfig.isEdition107()) {
            mGoSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), CheckPwdActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            mGoSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(),
                            CheckAppLockPwdActivity.class);
                    intent.putExtra("show_type", 2);
                    startActivity(intent);
                    finish();
                }
            });
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //非表示のマスターパスワードを取得する
                PrivacySettings mSettings = new PrivacySettings(AppLockPwdActivity.this);
                String mSpacePwd = mSettings.getStringSetting("password", null);
                // ユーザが入力したパスワードを取得する
                String mTypeInPwd = passwordInput.getText().toString();
                // 入力したパスワードを MD5 でハッシュ化する
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                md.update(mTypeInPwd.getBytes());
                // The stored value is the same MD5 hex form that
                // CheckAppLockPwdActivity.setupHeader writes; a null stored value never equals the
                // digest, so it always reports the error.
                if (HexUtils.toHexString(md.digest()).equals(mSpacePwd)) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), AppLockActivity.class);
                    // Request code 1001 lets onActivityResult finish this screen when
                    // AppLockActivity returns, provided the billing helper does not claim the
                    // result.
                    startActivityForResult(intent, 1001);
                } else {
                    hintView.setVisibility(View.VISIBLE);
                    hintView.setText(getString(R.string.app_lock_pwd_error));
                }
            }
        });
    }

    /**
     * コントロールを有効にする
     */
    private void enableControls() {
        // The cancel button is only recoloured here and in disableControls, never disabled, so the
        // user can always leave.
        passwordInput.setEnabled(true);
        mTopLayout.setBackgroundColor(Color.WHITE);
        okButton.setBackgroundColor(Color.parseColor("#2ECC71"));
        okButton.setEnabled(true);
        cancelButton.setBackgroundColor(Color.parseColor("#2ECC71"));
    }

    /**
     * コントロールを無効にする
     */
    private void disableControls() {
        // Disabling also raises the purchase dialog, so every negative ownership check ends in
        // that modal prompt.
        passwordInput.setEnabled(false);
        mTopLayout.setBackgroundColor(Color.GRAY);
        okButton.setBackgroundColor(Color.parseColor("#626262"));
        okButton.setEnabled(false);
        cancelButton.setBackgroundColor(Color.parseColor("#626262"));
        // 購入案内ダイアログ
        showPurchaseDialog();

    }

    /**
     * 購入ボタン表示ダイアログ
     */
    private void showPurchaseDialog() {
        // Builds the prompt from dialog_purchase_option; together with setCancelable(false) below,
        // the only exits are the purchase button or the negative button, which finishes the
        // activity.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_purchase_option, null);

        TextView titleView = (TextView) layout.findViewById(R.id.dialog_purchase_option_title);
        TextView strView = (TextView) layout.findViewById(R.id.dialog_purchase_option_text);

        titleView.setText(R.string.google_bill_app_lock_title);
        strView.setText(R.string.google_bill_app_lock_msg);

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("オプション購入");
        alert.setView(layout);
        alert.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For editions outside this combination the purchase button just dismisses the
                // dialog, leaving the form greyed.
                if (!EditionConfig.isMainEdition() && !EditionConfig.isEdition100s()
                        && !EditionConfig.isEdition200sExcept215() && (!EditionConfig.isPrimaryEdition() || EditionConfig.isEdition215())) {
                    return;
                }

                PreferenceStore prefs = PreferenceStore.getInstance(getBaseContext());
                // Purchase proceeds when an auth code exists and either online auth has not
                // expired or the auth-code state is set, or whenever the edition is not the main
                // one. Otherwise the user is directed to OnlineAuthActivity first.
                if ((!TextUtils.isEmpty(prefs.getAuthCode())
                        && (!prefs.isOnlineAuthExpired() || prefs.isAuthCodeState())) || !EditionConfig.isMainEdition()
                        ) {
                    if (AppUtils.isNetworkConnected(AppLockPwdActivity.this)) {
                        String payload = mHelper.createPayload(AppLockPwdActivity.this);
                        // The purchase result comes back through onActivityResult, which offers it
                        // to mHelper.handleActivityResult before any other handling.
                        mHelper.launchPurchaseFlow(AppLockPwdActivity.this, "applock", 10002, mPurchaseFinishedListener, payload);
                    } else {
                        showAlert("ネットワーク接続状態をご確認ください");
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AppLockPwdActivity.this);
                    alert.setMessage("アプリロック機能を利用するためにはまずシリアルを購入して下さい");
                    alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                            startActivity(intent);
                        }
                    });
                    alert.create().show();
                }

            }
        });

        alert.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppLockPwdActivity.this.finish();
            }
        });
        // Without this, back or an outside tap could dismiss the prompt and leave a greyed,
        // unusable form on screen.
        alert.setCancelable(false);
        alert.create().show();

    }

    /**
     * Single switch used by both billing listeners and the offline path; passing false also opens
     * the purchase dialog.
     */
    void setControlsEnabled(boolean enable) {
        if (enable)
            enableControls();
        else
            disableControls();
    }

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(tag, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Called only for edition 300, and it acts only for primary editions; otherwise mHelper stays
     * null and the controls are never touched.
     */
    void setupBilling() {
        // 商品アイテム設定
        mPreferenceStore = PreferenceStore.getInstance(this);
        if (EditionConfig.isPrimaryEdition()) {
            // Offline, no helper is created and the stored upgrade flag alone decides; later
            // activity results then skip billing entirely.
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                mHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

                mHelper.enableDebugLogging(true);
                mHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        Log.d(tag, "Setup finished.");

                        // A failed setup greys the form by hand instead of through
                        // disableControls, so no purchase dialog appears; the OK button of the
                        // error dialog finishes the activity.
                        if (!result.isSuccess()) {
                            passwordInput.setEnabled(false);
                            mTopLayout.setBackgroundColor(Color.GRAY);
                            okButton.setBackgroundColor(Color.parseColor("#626262"));
                            okButton.setEnabled(false);
                            cancelButton.setBackgroundColor(Color.parseColor("#626262"));
                            final AlertDialog.Builder bld = new AlertDialog.Builder(AppLockPwdActivity.this);
                            bld.setMessage("アカウント認証エラーです");
                            bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            });
                            bld.show();
                            return;
                        }

                        // Setup done; query the items the user owns.
                        if (mHelper == null) return;
                        // The ownership answer arrives in mGotInventoryListener, which decides the
                        // final control state.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                });

            } else {
                setControlsEnabled(mPreferenceStore.getUpgradeApplock(false));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the usage-stats request the view is rebuilt, and execution falls through so the
        // billing check below still sees the result.
        if (requestCode == REQUEST_CODE) {
            Log.d(tag, "call back, and check again");
            initView();
        }
        // Without billing every other result is ignored, including 1001, so returning from
        // AppLockActivity does not close this screen in that case.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1001) {
            // Only when the helper does not consume it does request 1001 finish this screen after
            // AppLockActivity returns.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        // Title and layout are set before super.onCreate, and initView runs after it, so the view
        // lookups follow BaseActivity's setup.
        setTitleRes(R.string.app_lock_title);
        setContentLayout(R.layout.activity_app_lock_pwd);

        super.onCreate(savedInstanceState);

        initView();
        // Billing starts after initView so the views it greys or enables already exist.
        if (EditionConfig.edition == 300) {
            setupBilling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause means typed text is never still present when the screen comes back.
        if (passwordInput != null) {
            passwordInput.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the text is cleared; hintView keeps the visibility left by the last failed attempt.
        if (hintView != null) {
            hintView.setText("");
        }
    }
}
