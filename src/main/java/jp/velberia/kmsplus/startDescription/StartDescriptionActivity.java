/*
 * Runs the first-launch walkthrough: four description pages in a pager, then a permission chain
 * that ends with a device ID being stored and the user-type check. After the final page's access
 * button, checkPermissions asks for one missing permission per round, and the permission callbacks
 * re-enter it until all are granted. Then handleUserType, the paid-user response on handler, and
 * verifySerial pick the next screen. That screen is the main screen, the online-auth screen, or
 * whatever CommonUtils.goToNextPage opens. Licence state comes from the clipboard activation code,
 * the stored serial, or the premium broadcast handled by receiver; the loadingDialog shown at the
 * end of the chain is dismissed on the paths that move on.
 */
package jp.velberia.kmsplus.startDescription;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.mguardprooem12.R;

import startpage.DescriptionPage;
import startpage.FirstDescriptionPage;
import startpage.FourthDescriptionPage;
import startpage.SecondDescriptionPage;
import startpage.ThirdDescriptionPage;

import common.AuthVerifier;
import common.CommonUtils;
import common.DeviceIdStore;
import common.LoadingDialogs;
import common.MessageDialog;
import common.Settings;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.velberia.kmsplus.FeatureFlags;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.NoScrollViewPager;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.kms.auth.OnlineAuth;

import user.UserTypeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StartDescriptionActivity extends Activity {

    public static String TAG = "StartDescriptionActivity";
    // request code for permission requests and their explanation screens
    public int requestCode = 10000;
    /**
     * Set to true just before a premium broadcast is sent from runnableJumpToNext; until then the
     * receiver ignores premium broadcasts.
     */
    public boolean authPending = false;
    /**
     * Created at the end of checkPermissions and dismissed by the paid-user paths, the
     * serial-present path and the delayed premium navigation.
     */
    public Dialog loadingDialog;
    /**
     * Receives the paid-user check reply that handleUserType requests with what code 2001; it runs
     * on the main thread, so UI calls and navigation are allowed here.
     */
    public Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // Only a String payload is parsed; any other object under 2001 does nothing.
                case 2001:
                    if (msg.obj instanceof String) {
                        String response = (String) msg.obj;
                        Log.d(TAG, "paiduser response is " + response);
                        // Stays 0 if the package lookup fails, and 0 is then what gets stored with
                        // the user type.
                        int versionCode = 0;
                        try {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            versionCode = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.d(TAG, "PackageManager.NameNotFoundException: " + e.getMessage());
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            Log.d(TAG, "response status: " + status);
                            // Status 1 marks a paying user (type 1) and goes straight on to the
                            // next page. Status 0 stores type 2 (free) and falls back to serial
                            // verification, and any other status verifies the serial without
                            // storing a type.
                            if (status == 1) {
                                UserTypeManager
                                        .setUserType(StartDescriptionActivity.this, 1);
                                UserTypeManager.setVersionCode(StartDescriptionActivity.this, versionCode);
                                Settings ff = Settings.getInstance(getBaseContext());
                                ff.setPaidUser(true);
                                ff.setFreeUser(false);
                                LoadingDialogs.dismiss(loadingDialog);
                                CommonUtils.goToNextPage(StartDescriptionActivity.this);
                            } else if (status == 0) {
                                UserTypeManager.setUserType(StartDescriptionActivity.this, 2);
                                UserTypeManager.setVersionCode(StartDescriptionActivity.this, versionCode);
                                verifySerial();
                            } else {
                                verifySerial();
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "JSONException: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    break;
                // A what of -1 skips the reply and goes to serial verification.
                case -1:
                    verifySerial();
            }
        }
    };
    /**
     * Receives the premium and check broadcasts of the billing flow.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action are dropped before the switch, which would otherwise fail
            // on a null string.
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "com.ixvatra.security.main.action.premium":
                    // Acts only after this activity has itself sent the premium broadcast, and
                    // only when AppContext reports an updated premium state.
                    if (authPending) {
                        if (AppContext.getInstance().updatedPremium()) {
                            // Waits one second, then opens the main screen for a premium user or
                            // the online-auth screen otherwise, and finishes this one.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Broadcast start activity");
                                    LoadingDialogs.dismiss(loadingDialog);
                                    Intent intent = new Intent(StartDescriptionActivity.this, AppContext.getInstance().isPremium() ? NewMainActivity.class : OnlineAuthActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 1000);
                        }
                    }
                    break;
                case "com.ixvatra.security.main.action.check":
                    // The flag is cleared before checkPremium so that neither a later check
                    // broadcast nor onCreate starts a second check.
                    if (checkPending.get()) {
                        checkPending.set(false);
                        AppContext.getInstance().checkPremium();
                    }
                    break;
            }
        }
    };
    /**
     * Starts true and is cleared by whichever comes first, the check broadcast or onCreate finding
     * billing already ready, so checkPremium runs at most once per instance.
     */
    public AtomicBoolean checkPending = new AtomicBoolean(true);

    /**
     * Closes this screen.
     *
     * @param view on clicking
     */
    private void onExitClick(View view) {
        finish();
    }

    /**
     * Process the result of the clipboard verification
     *
     * @param result         result 1: verified, other values: error shown in a dialog
     * @param tempActiveCode active code
     */
    private void handleVerifyResult(int result, final String tempActiveCode) {
        // On result 1 the main screen opens with CLEAR_TOP and this activity finishes; every other
        // code keeps the user here behind a dialog.
        boolean success = false;
        if (result == 1) {
            success = true;
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), NewMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Codes with no case of their own, for example 0 or 8, show the network-error text.
            int messageId = R.string.verify_active_code_network_error;
            switch (result) {
                case 2:
                    messageId = R.string.verify_active_code_upper_limit;
                    break;
                case 3:
                    messageId = R.string.verify_active_code_no_exist;
                    break;
                case 5:
                    messageId = R.string.verify_active_code_wrong_expired;
                    break;
                case 6:
                case 7:
                    messageId = R.string.verify_active_code_not_valid;
                    break;
                case 4:
                    messageId = R.string.verify_active_code_wrong_version;
                    break;
                default:
                    break;
            }

            // The dialog cannot be cancelled, so confirming it, which finishes this activity, is
            // the only way out.
            MessageDialog exitDialog = new MessageDialog(this);
            exitDialog.setMessage(getString(messageId));
            exitDialog.setOnConfirmListener(this::onExitClick);
            exitDialog.setCancelable(false);
            exitDialog.show();
        }
        // Runs for success and failure alike, so the code, the outcome and the raw result are
        // always stored.
        AuthVerifier.saveResult(getBaseContext(), tempActiveCode, success, result);
    }

    /**
     * Verifies the code from the clipboard in the background and hands the result to the UI thread.
     */
    private void verifyClipboard(final String text) {
        // substring(15) removes the 15-character prefix that verifySerial checked. A failed
        // decryption yields an empty string, and that is still passed to verify.
        final String tempActiveCode = decryptActivationCode(text.substring(15));
        final int result = AuthVerifier.verify(getBaseContext(), tempActiveCode);
        Log.d(TAG, "project100Verify： result of clipboard verification is " + result);
        // verify runs on the thread pool, so the dialog or navigation is posted back to the UI
        // thread.
        runOnUiThread(() -> handleVerifyResult(result, tempActiveCode));
    }

    /**
     * Chooses among three routes: a clipboard activation code, a serial from OnlineAuth.getSN, or
     * a delayed check of stored settings. getSN must not return null, since its result is compared
     * with equals.
     */
    public final void verifySerial() {
        OnlineAuth auth = new OnlineAuth();
        final String a = auth.getSN(getApplicationContext(), getIntent(), AuthVerifier.getSavedSerial(getBaseContext()));
        String text = readClipboard();
        Log.d(TAG, "project100Verify");
        // The clipboard route wins over any serial: with the flag on, text that starts with the
        // prefix and has at least one character after it is verified on the thread pool.
        if (FeatureFlags.isProject100Enabled()
                && text != null
                && text.startsWith("kingsoft_start=")
                && text.length() > 15) {
            AppContext.getInstance().threadPool.execute(() -> verifyClipboard(text));
            return;
        }
        // "NO_SERIAL" is the value that sends control to the settings-based branch below.
        if (!(a.equals("NO_SERIAL"))) {
            // Verification runs off the main thread. onPostExecute then stores the outcome and
            // opens the main screen for result 1 or the online-auth screen for anything else,
            // finishing this activity either way.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                public Integer doInBackground(Void[] objects) {
                    Log.d(TAG, "project100Verify： start verification");
                    return AuthVerifier.verify(getBaseContext(), a);
                }

                @Override
                public void onPostExecute(Integer result) {
                    Log.d(TAG, "project100Verify： result of verification is " + result);
                    boolean success;
                    Intent intent = new Intent();
                    if (1 == result) {
                        success = true;
                        intent.setClass(getBaseContext(), NewMainActivity.class);
                    } else {
                        success = false;
                        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                    }
                    AuthVerifier.saveResult(getBaseContext(), a, success, result);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }.execute();
        } else {
            // Kept in a field and run after 2.5 seconds on handler, so it executes on the main
            // thread.
            runnableJumpToNext = new Runnable() {
                @Override
                public void run() {
                    Settings ff = Settings.getInstance(getBaseContext());
                    String serial = ff.getAuthCode();
                    boolean usePaidUserProcess = ff.checkNeedOnlineAuth();
                    // The branches are tested in order. Only a non-empty stored auth code
                    // navigates directly; the three empty-code cases send the premium broadcast
                    // when the flag is on and take no action when it is off.
                    if (usePaidUserProcess && TextUtils.isEmpty(serial)) {
                        Log.d(TAG, "checkNeedOnlineAuth is true and serial code is empty");
                        if (FeatureFlags.isProject100Enabled()) {
                            authPending = true;
                            sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
                        }
                    } else if (!ff.checkOnlineAuthState() && TextUtils.isEmpty(serial)) {
                        // Reached when online auth is not needed and checkOnlineAuthState is
                        // false.
                        Log.d(TAG, "checkNeedOnlineAuth is false and serial code is empty");
                        if (FeatureFlags.isProject100Enabled()) {
                            authPending = true;
                            sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
                        }
                    } else if (!TextUtils.isEmpty(serial)) {
                        // A stored auth code moves on regardless of the two online-auth flags.
                        Log.d(TAG, "serial code is set");
                        LoadingDialogs.dismiss(loadingDialog);
                        CommonUtils.goToNextPage(StartDescriptionActivity.this);
                    } else {
                        // Reached with an empty code when online auth is not needed and
                        // checkOnlineAuthState is true.
                        Log.d(TAG, "serial code is empty");
                        if (FeatureFlags.isProject100Enabled()) {
                            authPending = true;
                            sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
                        }
                    }
                }
            };
            // A delay of 2500 ms means the settings are read 2.5 seconds after verifySerial
            // returns, not when it is called.
            handler.postDelayed(runnableJumpToNext, 2500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity started with requestCode, whatever its result, restarts the permission
        // chain.
        if (requestCode == this.requestCode) {
            checkPermissions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // find views
        setContentView(R.layout.activity_start_description);

        // init views
        initViews();

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvatra.security.main.action.premium");
        intentFilter.addAction("com.ixvatra.security.main.action.check");
        // From API 33 a runtime receiver must declare whether it is exported; these broadcasts come
        // from inside this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
        // Covers a billing-ready signal that was sent before the receiver above was registered.
        if (checkPending.get() && AppContext.getInstance().isBillingReady()) {
            //if receiver was not registered at time when BillingReady intent called,
            // The intent can check premium here.
            checkPending.set(false);
            AppContext.getInstance().checkPremium();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "callback");
        // The chain continues when the permission was granted, or when it was denied but a
        // rationale may still be shown. Once the system stops offering a rationale, the chain
        // stops here. Only the first entry is read, because every request asks for one permission.
        if (requestCode == this.requestCode && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(StartDescriptionActivity.this, permissions[0]))) {
            checkPermissions();
        }
    }

    public final void addPage(List<DescriptionPage> pages, DescriptionPage page) {
        pages.add(page);
    }

    /**
     * Walks the permissions in a fixed order: phone state, then phone numbers on API 30 and up,
     * then contacts. Each missing one is requested through a dialog or the system prompt, and the
     * method returns; the callbacks call it again. Only with all of them granted does it store the
     * device ID and start the user-type check.
     */
    public final void checkPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE);
        Log.d(TAG, "phone permission:" + permissionCheck);
        boolean contactFlag = true;
        boolean phoneFlag = true;
        int phoneNumberCheck = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_NUMBERS);
        int contactCheck = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            phoneFlag = false;
        }
        if (contactCheck != PackageManager.PERMISSION_GRANTED) {
            contactFlag = false;
        }
        // A missing phone-state permission is handled first, even when contacts are also missing.
        if (!phoneFlag) {
            Log.d(TAG, "phone permission denied");
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(StartDescriptionActivity.this, android.Manifest.permission.READ_PHONE_STATE)) {
                CommonUtils.showPermissionDialog(StartDescriptionActivity.this, getResources().getString(R.string.splash_tel_auth), requestCode);
                Log.d(TAG, "should show");
            } else {
                Log.d(TAG, "should not show");
                ActivityCompat.requestPermissions(StartDescriptionActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, requestCode);
            }
        } else {
            // On API 29 and below the phone-numbers result is ignored.
            if (phoneNumberCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 30) {
                // should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(StartDescriptionActivity.this, Manifest.permission.READ_PHONE_NUMBERS)) {
                    CommonUtils.showPermissionDialog(StartDescriptionActivity.this, getResources().getString(R.string.splash_tel_auth), requestCode);
                } else {
                    ActivityCompat.requestPermissions(StartDescriptionActivity.this, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, requestCode);
                }
                return;
            }
            if (!contactFlag) {
                // should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(StartDescriptionActivity.this, Manifest.permission.READ_CONTACTS)) {
                    CommonUtils.showPermissionDialog(StartDescriptionActivity.this, getResources().getString(R.string.splash_contact_auth), requestCode);
                } else {
                    ActivityCompat.requestPermissions(StartDescriptionActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
                }
                return;
            }
            // Every permission the chain needs is granted from here on.
            Log.d(TAG, "phone permission granted");
            TelephonyManager mTm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The device ID is written only while the stored value is empty, so the first ID saved
            // is kept across launches. API 29 and up use the phone number through
            // CommonUtils.toDeviceId, or a random UUID when there is none; API 26 to 28 use
            // getImei and older versions getDeviceId.
            if (Build.VERSION.SDK_INT >= 29) {
                // DeviceIdStore.get must return a non-null string here, since equals is called on
                // it.
                if (DeviceIdStore.get(getBaseContext()).equals("")) {
                    String phoneNumber = UserTypeManager.getPhoneNumber(getBaseContext());
                    String id;
                    if (phoneNumber != null) {
                        id = CommonUtils.toDeviceId(phoneNumber);
                    } else {
                        id = UUID.randomUUID().toString();
                    }
                    DeviceIdStore.save(getBaseContext(), id);
                }
            } else if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) {
                if (DeviceIdStore.get(getBaseContext()).equals("")) {
                    String id = mTm.getImei();
                    DeviceIdStore.save(getBaseContext(), id);
                }
            } else {
                if (DeviceIdStore.get(getBaseContext()).equals("")) {
                    String id = mTm.getDeviceId();
                    DeviceIdStore.save(getBaseContext(), id);
                }
            }
            // go to next
            loadingDialog = LoadingDialogs.show(StartDescriptionActivity.this, getResources().getString(R.string.page_loading), false, true);
            // Runs with the loading dialog showing; the dialog is closed only on the paths that
            // move to the next screen.
            handleUserType();
        }
    }

    /**
     * Base64-decodes the text and decrypts it with AES in ECB mode with PKCS7 padding from the
     * "BC" provider, returning the plaintext as UTF-8.
     */
    public final String decryptActivationCode(String encryptedActivationCode) {
        byte[] encryptedData = Base64.decode(encryptedActivationCode.getBytes(), Base64.DEFAULT);
        try {
            // The key is built from the fixed string's default-charset bytes, and SecretKeySpec
            // accepts it only if that is a valid AES key length.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            SecretKeySpec keySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] plaintext = cipher.doFinal(encryptedData);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught crypto exceptions, so the caller gets an empty
        // string instead of an exception.
        return "";
    }

    /**
     * Returns the first clip item coerced to text, or null when there is no clipboard service, no
     * clip or no items.
     */
    public final String readClipboard() {
        String clipboardContent = null;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clip and a missing clip both yield null.
            if (clip != null && clip.getItemCount() != 0) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null) {
                    CharSequence text = item.coerceToText(this);
                    if (text != null) {
                        clipboardContent = text.toString();
                    }
                }
            }
        }
        return clipboardContent;
    }

    /**
     * Builds the four pages, wires the buttons and the pager, and adds the position dots. It must
     * run after setContentView, because it looks up views by ID.
     */
    public final void initViews() {
        // set pages
        pages = new ArrayList<DescriptionPage>();

        // next button
        nextButton = findViewById(R.id.startup_next);
        // Moves forward one page per tap; the listener below then hides this button on the last
        // page.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int item = viewPager.getCurrentItem();
                viewPager.setCurrentItem(item + 1);
            }
        });

        // skip button
        skipButton = findViewById(R.id.startup_skip);
        // Jumps straight to the last page, index pages.size() - 1, which is 3 for four pages.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(pages.size() - 1);
            }
        });

        // set access button
        setAccessButton = findViewById(R.id.startup_set_access);
        // Records acceptance before checking permissions, so acceptance is stored even if
        // permissions are then refused.
        setAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings ff = Settings.getInstance(getBaseContext());
                ff.setAccessAccepted(true);
                checkPermissions();
            }
        });

        // With an English locale the button shows the next-step text instead of its layout label.
        if (CommonUtils.getLanguage(getBaseContext()).equals("en")) {
            setAccessButton.setText(R.string.next_step);
        }

        // view pager
        viewPager = (NoScrollViewPager) findViewById(R.id.activity_start_description_viewpager);
        viewPager.setNoScroll(true);

        addPage(pages, new FirstDescriptionPage(this));
        addPage(pages, new SecondDescriptionPage(this));
        addPage(pages, new ThirdDescriptionPage(this));
        addPage(pages, new FourthDescriptionPage(this));
        // The adapter copies the activity's list with addAll, so pages added after this line are
        // not counted by getCount.
        pageAdapter = new PageAdapter();
        pageAdapter.addPages(pages);
        viewPager.setAdapter(pageAdapter);
        // Both branches register the same listener; only the registration call differs by API
        // level.
        if (Build.VERSION.SDK_INT >= 24) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }

        // point views
        initPoints(pages.size() - 1);
    }

    /**
     * Adds size dots to the container, with the first one selected. The caller passes pages.size()
     * - 1, so four pages get three dots.
     */
    public final void initPoints(int size) {
        pointViews = new ArrayList<ImageView>();
        pointsContainer = findViewById(R.id.startup_points);
        // Each dot is a 15 by 15 pixel ImageView inside its own LinearLayout with 4 pixels of
        // padding on either side.
        for (int i = 0; i < size; i++) {
            // init the point view itself
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout pv = new LinearLayout(this);
            pv.setLayoutParams(layoutParams);
            pv.setPadding(4, 0, 4, 0);
            layoutParams = new ViewGroup.LayoutParams(15, 15);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(layoutParams);

            pointViews.add(imageView);
            // Index 0 starts selected, because onPageSelected is not the source of the initial
            // state.
            pointViews.get(i).setBackgroundResource(i == 0 ? R.drawable.startup_page_point_selected : R.drawable.startup_page_point_normal);
            pv.addView(imageView);

            // add point to container
            pointsContainer.addView(pv);
        }
    }

    /**
     * Does nothing unless the feature flag is on, and also does nothing for a stored type other
     * than 0, 1 or 2.
     */
    public final void handleUserType() {
        if (FeatureFlags.isProject100Enabled()) {
            int type = UserTypeManager.getUserType(this);
            Log.d(TAG, "User type is " + type);
            switch (type) {
                // A free user (type 2) goes to serial verification.
                case 2:
                    Log.d(TAG, "TYPE_FREE USER");
                    verifySerial();
                    break;
                // A paying user (type 1) has its settings flags refreshed and moves on after 2.5
                // seconds.
                case 1:
                    Log.d(TAG, "TYPE_PAY USER");
                    Settings ff = Settings.getInstance(getBaseContext());
                    ff.setPaidUser(true);
                    ff.setFreeUser(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogs.dismiss(loadingDialog);
                            CommonUtils.goToNextPage(StartDescriptionActivity.this);
                        }
                    }, 2500);
                    break;
                // An unknown user (type 0) is checked remotely; the reply arrives on handler under
                // what code 2001, and the Runnable falls back to serial verification.
                case 0:
                    Log.d(TAG, "TYPE_UNKNOWN USER");
                    boolean isGlobal = UserTypeManager.getRegion(this) == 0;
                    // The second argument is true only in region 0 when the stored "agree" flag is
                    // false. A missing flag reads as true, so with no stored value the argument is
                    // false even in region 0.
                    UserTypeManager.requestPaidUserCheck(this, isGlobal && !getSharedPreferences("DataSave", 0).getBoolean("agree", true), 2001, handler, new Runnable() {
                        @Override
                        public void run() {
                            verifySerial();
                        }
                    });
                    break;
            }
        }
    }

    public PageAdapter pageAdapter;
    public Button nextButton;
    public Button skipButton;
    public Button setAccessButton;
    public NoScrollViewPager viewPager;
    public List<ImageView> pointViews;
    public ViewGroup pointsContainer;
    /**
     * The list that destroyItem and instantiateItem index into, while the adapter's getCount uses
     * its own copy.
     */
    public List<DescriptionPage> pages;
    /**
     * Holds the settings-check Runnable that verifySerial schedules on handler.
     */
    public Runnable runnableJumpToNext;
    /**
     * Keeps the button visibility and the dots in step with the selected page.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected: " + position);
            // Only the last page shows the access button, and it hides the next button there.
            if (position == (pages.size() - 1)) {
                setAccessButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
            } else {
                setAccessButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
            // Loops over the dots, not the pages. With three dots and four pages, position 3
            // matches no dot, so all of them show the normal image.
            for (int i = 0; i < pointViews.size(); i++) {
                pointViews.get(i).setBackgroundResource(i == position ? R.drawable.startup_page_point_selected : R.drawable.startup_page_point_normal);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged");
        }
    };

    /**
     * Serves the description pages' views to the ViewPager, attaching and detaching each view as
     * the pager asks.
     */
    public class PageAdapter extends PagerAdapter {
        public PageAdapter() {
            // Inside this class the name refers to the adapter's own field declared below, which
            // shadows the activity's list.
            pages = new ArrayList<DescriptionPage>();
        }

        /**
         * Filled only by addPages and read only by getCount.
         */
        public List<DescriptionPage> pages;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "destroyItem");
            // Removes from the container whatever view the page's onDestroy returns.
            container.removeView(StartDescriptionActivity.this.pages.get(position).onDestroy());
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "instantiateItem; position: " + position);
            // The page's view is both added to the container and returned as the item key, which
            // is why isViewFromObject compares by identity.
            View view = StartDescriptionActivity.this.pages.get(position).getView();
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only for the view returned by instantiateItem for that position.
            return view == object;
        }

        public void addPages(List<DescriptionPage> pages) {
            // Appends to, rather than replaces, the current contents, so calling this twice would
            // double the count.
            this.pages.addAll(pages);
        }
    }
}
