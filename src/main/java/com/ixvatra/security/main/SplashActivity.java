/*
 * Startup screen that runs a permission chain and then sends the user to the main screen, the
 * online auth screen or an external page, depending on edition and stored license state. onCreate
 * starts the chain at call log, then storage, contacts and phone state. Each step goes on only
 * when its permissions are already held, and both result callbacks re-enter the step that asked.
 * After phone state, routeAfterPermissions picks an edition path: delayed runnables,
 * serial-authorizing AsyncTasks, a PayVerifier flow or launchRunnable. onDestroy dismisses dialogs
 * and cancels the timer and pending runnables.
 */
package com.ixvatra.security.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.AuthHelper;
import jp.velberia.kmsplus.CompanyChecker;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.ScreenTracker;
import jp.velberia.kmsplus.tapnow.PayVerifier;
import jp.velberia.kmsplus.tapnow.PrefsHelper;
import jp.kms.auth.OnlineAuth;

public class SplashActivity extends Activity {
	/**
	 * Request codes are shared by permission prompts and settings dialogs, and both result
	 * callbacks dispatch on them to re-run the matching step.
	 */
	private int phoneRequestCode = 10000;
	private int providerRequestCode = 10001;
	private int storageRequestCode = 10002;
	private int calllogRequestCode = 10003;
	/**
	 * Set in onCreate and passed as the activity for the rationale check in
	 * requestPhonePermission.
	 */
	SplashActivity activeInstance;
	/**
	 * Becomes true once onVerifyComplete has run; onDestroy releases the PayVerifier only in that
	 * case.
	 */
	boolean verifying;
	Timer timer;
	private Handler delayHandler = new Handler();
	private Runnable snAuthRunnable;
	/**
	 * Started on a plain thread by routeAfterPermissions, so the 2200 ms sleep delays the jump
	 * without blocking the UI thread.
	 */
	Runnable launchRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(2200);
			} catch (InterruptedException e) { }

			// load auth type
			Intent intent = new Intent();

			if (EditionConfig.isMainEdition()) {
				// delete old version shortcut
				removeLegacyShortcuts();

				PreferenceStore prefs = PreferenceStore.getInstance(getBaseContext());
				// On first run a license left by an earlier install is re-authorized. Results 2 to
				// 8 send the user straight to online auth, and any other result is saved as
				// authorized only when it equals 1.
				if (prefs.isAppFirstRun()){
					String license = getLicenseFromPrefs();
					if (!TextUtils.isEmpty(license)){
						// old user
						int authType = AuthHelper.authorize(getBaseContext(), license);
						if (Arrays.asList(new Integer[] {2, 3, 4, 5, 6, 7, 8}).contains(authType)){
							intent.setClass(SplashActivity.this.getBaseContext(),
									OnlineAuthActivity.class);
							startActivity(intent);
							finish();
							return;
						}
						boolean authState = authType == 1;
						AuthHelper.saveAuthState(SplashActivity.this.getBaseContext(), license, authState);
					}
				}

				// online auth
				String authCode = prefs.getAuthCode();

				// && binds tighter than ||, so online auth is chosen when the auth code is empty
				// and either online auth has expired, or the auth code state is false and the
				// trial is over; every other case opens the main screen.
				if (prefs.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)
						|| prefs.isAuthCodeState() == false && TextUtils.isEmpty(authCode) && prefs.isWithinTrial() == false) {
					// non trial period || auth failed
					intent.setClass(SplashActivity.this.getBaseContext(), OnlineAuthActivity.class);
				} else {
					intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
				}

			} else {
				// Editions other than the main one skip every license check.
				intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
			}

			startActivity(intent);
			finish();
		}

	};

	/**
	 * Runs the serial check on a worker thread and waits at most 5 seconds; if the wait ends
	 * first, the result is still its initial false.
	 */
	private boolean checkSerialOnline(String sn) {
		class VerifyThread extends Thread {
			boolean finished = false; //init to false
			public VerifyThread(String serial){
				this.serial = serial;
			}

			private String serial;

			private synchronized void notifyFinished(){
				notifyAll();
			}

			public synchronized void awaitResult(long timeout){
				// When the worker has already finished, the wait is skipped. Otherwise wait
				// returns on notifyAll or after the timeout.
				if (!this.finished){
					try {
						wait(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			boolean result = false; //init to false
			public boolean getResult(){
				return this.result;
			}

			@Override
			public void run() {
				CompanyChecker checker = new CompanyChecker(SplashActivity.this);
				result = checker.verifySerial(serial);

				// finished is set before notifyAll so that a caller arriving after completion does
				// not wait.
				this.finished = true;
				notifyFinished();
			}
		}

		VerifyThread verifyThread = new VerifyThread(sn);
		verifyThread.start();

		// 5s timeout
		verifyThread.awaitResult(5000);

		return verifyThread.getResult();
	}

	final int defaultKind = 1;
	final String logTag = "SplashActivity";

	/**
	 * First step of the permission chain. Edition 108 skips call log and goes straight to storage.
	 */
	private void requestCallLogPermission(){
		if (EditionConfig.isEdition108()){
			requestStoragePermission();
			return;
		}

		// When this returns false the chain pauses here, until a result callback carrying
		// calllogRequestCode calls this method again.
		boolean authResult = AppUtils.checkPermissions(getBaseContext(), this,
				new String[] {
						Manifest.permission.READ_CALL_LOG,
						Manifest.permission.WRITE_CALL_LOG,
				}, getResources().getString(R.string.splash_calllog_auth), calllogRequestCode, calllogRequestCode);

		if (authResult){
			Log.d(logTag, "calllog permission granted");
			requestStoragePermission();
		}
	}

	private void requestStoragePermission(){
		boolean authResult = AppUtils.checkPermissions(getBaseContext(), this,
				new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
				}, getResources().getString(R.string.splash_storage_auth), storageRequestCode, storageRequestCode);

		if (authResult){
			Log.d(logTag, "storage permission granted");
			// The logger is initialised only after storage access is granted.
			LogHelper.initLogger();
			requestContactsPermission();
		}
	}

	/**
	 * contacts permission
	 */
	private void requestContactsPermission(){
		// Edition 108 also skips contacts and moves on to phone state.
		if (EditionConfig.isEdition108()){
			requestPhonePermission();
			return;
		}

		boolean authResult = AppUtils.checkPermissions(getBaseContext(), this,
				new String[] {
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS,
				}, getResources().getString(R.string.splash_contact_auth), providerRequestCode, providerRequestCode);

		if (authResult){
			Log.d(logTag, "provider permission granted");
			requestPhonePermission();
		}

	}

	private void requestPhonePermission(){

		boolean authResult = false;
		int permission = ContextCompat.checkSelfPermission(getBaseContext(),
				Manifest.permission.READ_PHONE_STATE);
		Log.d(logTag, "phone permission:" + permission);
		// In the rationale case a dialog points to app settings, and its return arrives through
		// onActivityResult; otherwise the system prompt is shown and its answer arrives in
		// onRequestPermissionsResult.
		if (permission != PackageManager.PERMISSION_GRANTED){
			Log.d(logTag, "phone permission denied");
			if (ActivityCompat.shouldShowRequestPermissionRationale(activeInstance,
					Manifest.permission.READ_PHONE_STATE)) {
				AppUtils.showAppDetailsPermissionDialog(this, getResources().getString(R.string.splash_tel_auth), phoneRequestCode);
				Log.d(logTag, "should show");
			}else{
				Log.d(logTag, "should not show");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, phoneRequestCode);
			}
		}else{
			Log.d(logTag, "phone permission granted");
			authResult = true;

			TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			// API 26 and above reads getImei, and older versions use getDeviceId; the value is
			// stored as deviceId in the deviceInfo preferences.
			String deviceId = Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
			SharedPreferences pref = getBaseContext().getSharedPreferences("deviceInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("deviceId", deviceId);
			// commit writes synchronously, so the value is stored before routing starts.
			editor.commit();
		}

		if (authResult) {
			routeAfterPermissions();
		}

	}

	private void routeAfterPermissions(){
		// The 200 series except 215 takes the delayed serial path, and editions 201, 202 and 204
		// resolve license state first.
		if (EditionConfig.isEdition200sExcept215()){
			//for license reduce
			if (EditionConfig.isEdition204() || EditionConfig.isEdition201() || EditionConfig.isEdition202()) {
				int state = resolveLicenseState();
				// State 0 means resolveLicenseState has already opened the main screen or chosen
				// to stop, so nothing more is scheduled.
				if (state != 1)
					return;

			}

			scheduleSnAuthJump();

		}else if (EditionConfig.isEdition100s()){
			// Editions 101 and 102 resolve license state first, 104 takes its own route jump, and
			// the rest of the 100 series goes straight to scheduleLicenseJump.
			if (EditionConfig.isEdition101Or102()){
				int state = resolveLicenseState();
				if (state != 1)
					return;
			}

			else if (EditionConfig.isEdition104()){
				scheduleRouteJump();
				return;
			}

			scheduleLicenseJump();

		}else if(EditionConfig.isEdition215()){
			checkVerifyAndEnter();
		}else{
			new Thread(launchRunnable).start();
		}
	}

	private void checkVerifyAndEnter()
	{
		// Reset so that onDestroy skips release unless onVerifyComplete runs later.
		verifying = false;
		if(isVerifyValid())
		{
			startMainActivity();
			finish();
		}
		else
		{
			handleTapnowStatus();
		}
	}

	private boolean isVerifyValid()
	{
		PrefsHelper prefs = PrefsHelper.getInstance(getApplicationContext());
		boolean hasVerify = prefs.getBoolean("hasVerify", false);
		long lastVerifyTime = prefs.getLong("lastverifyTime", 0L);
		long currentTime = System.currentTimeMillis();
		long durationTime = currentTime - lastVerifyTime;
		// 14 days in milliseconds: 14 * 24 * 60 * 60 * 1000 = 1,209,600,000, which still fits in
		// an int.
		long validDuration = 14 * 24 * 60 * 60 * 1000;// 两个星期有效
		// A flag verified 3 days ago passes. One verified 15 days ago fails, as does a missing
		// timestamp, because it is read as 0 and gives a huge duration; failure leads to
		// handleTapnowStatus.
		if(hasVerify && durationTime <= validDuration)
		{
			return true;
		}
		return false;
	}
	Dialog loginDialog;
	Dialog installDialog;
	private void showLoginDialog()
	{
		// Both buttons finish this activity, and touches outside the dialog do not dismiss it.
		loginDialog = new Dialog(this, R.style.Theme_dialog);
		loginDialog.setContentView(R.layout.dialog_oem4_login);
		loginDialog.findViewById(R.id.dialog_enter_market_btn_ok).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// tapnowManager is already set here, because this dialog is only shown
						// through the handler that handleTapnowStatus creates after building the
						// verifier.
						tapnowManager.openLogin(SplashActivity.this);
						SplashActivity.this.finish();
					}
				});
		loginDialog.findViewById(R.id.dialog_enter_market_btn_cancel).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SplashActivity.this.finish();
					}
				});

		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.show();
	}

	private void showInstallDialog()
	{
		installDialog = new Dialog(this, R.style.Theme_dialog);
		installDialog.setContentView(R.layout.dialog_oem4_install);
		installDialog.findViewById(R.id.dialog_market_install_btn_ok).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The OK button opens an external page with ACTION_VIEW and then closes
						// the splash; cancel just closes it.
						Uri uri = Uri.parse("http://www.tapnow.jp");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						SplashActivity.this.finish();
					}
				});
		installDialog.findViewById(R.id.dialog_market_install_btn_cancel).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SplashActivity.this.finish();
					}
				});
		installDialog.setCanceledOnTouchOutside(false);
		installDialog.show();
	}
	private void startMainActivity()
	{
		Intent intent = new Intent();
		intent.setClass(SplashActivity.this, NewMainActivity.class);
		startActivity(intent);
	}

	PayVerifier tapnowManager;
	PrefsHelper tapnowPrefs;
	/**
	 * Stores the flag and timestamp that isVerifyValid reads on the next launch.
	 */
	private void saveVerifyState()
	{
		tapnowPrefs.putBoolean("hasVerify", true);
		long lastVerifyTime = System.currentTimeMillis();
		tapnowPrefs.putLong("lastverifyTime", lastVerifyTime);
	}
	Handler callbackHandler;
	/**
	 * Runs on the Timer thread. Status 0 saves the verified state and opens the main screen. Any
	 * other status posts message 1, so the login dialog is built on the handler's thread rather
	 * than the timer thread.
	 */
	private void onVerifyComplete()
	{
		int status = tapnowManager.checkLogin();
		verifying = true;
		switch (status) {
			case 0:
				saveVerifyState();
				startMainActivity();
				finish();
				break;
			default:
				Message msg = Message.obtain();
				msg.what = 1;
				callbackHandler.sendMessage(msg);
				break;

		}
	}
	private void handleTapnowStatus()
	{
		// Created here, on the UI thread, before the timer starts, so onVerifyComplete always
		// finds it and showLoginDialog runs on the UI thread.
		callbackHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1)
					showLoginDialog();
				return false;
			}
		});
		tapnowPrefs = PrefsHelper.getInstance(this);
		tapnowManager = new PayVerifier(this);
		// Status 0 checks login after 200 ms on a Timer thread, status 2 offers the install
		// dialog, and any other status just closes the splash.
		int status = tapnowManager.getStatus();
		switch (status) {
			case 0:
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						 onVerifyComplete();
					}
				}, 200);


				break;
			case 2:
				showInstallDialog();
				break;

			default:
				finish();
				break;

		}

	}


	private void scheduleSnAuthJump()
	{
		// Runs 2500 ms later on delayHandler. It attaches the device serial as the sn_code extra
		// unless getSN returns NO_SERIAL, then chooses online auth or the main screen.
		snAuthRunnable = new Runnable() {
			@Override
			public void run() {
				PreferenceStore prefs = PreferenceStore
						.getInstance(getBaseContext());

				Intent intent = new Intent();

				OnlineAuth onlineAuth = new OnlineAuth();
				String sn = onlineAuth.getSN(getApplicationContext(), getIntent(), AuthHelper.getHwid(getBaseContext()));
				if (!sn.equals("NO_SERIAL"))
					intent.putExtra("sn_code",sn);

				String authCode = prefs.getAuthCode();
				// Unlike launchRunnable there is no trial check here. An empty auth code with
				// either an expired online auth or a false auth code state opens online auth.
				if (prefs.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)
						|| prefs.isAuthCodeState() == false && TextUtils.isEmpty(authCode)) {
					// non trial period || auth failed
					intent.setClass(SplashActivity.this.getBaseContext(), OnlineAuthActivity.class);
				} else {
					intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
				}

				startActivity(intent);
				finish();
			}
		};
		delayHandler.postDelayed(snAuthRunnable, 2500);

	}

	/**
	 * Authorizes a license off the calling thread while resolveLicenseState waits up to 5 seconds.
	 * On a timeout resultCode is still its default 0, which callers treat as not authorized.
	 */
	class LicenseCheckThread extends Thread {
		String license;
		Context context;

		public LicenseCheckThread(Context context, String license){
			this.license = license;
			this.context = context;
		}

		private synchronized void notifyFinished(){
			this.notifyAll();
		}

		boolean finished;
		int resultCode;
		public int getResultCode(){
			return resultCode;
		}

		public synchronized void awaitResult(long timeout){
			if (!finished) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// finished is cleared at the start and set only after authorize returns, so
			// awaitResult waits only while the call is running.
			finished = false;
			resultCode = AuthHelper.authorize(context, license);
			finished = true;

			notifyFinished();
		}
	}

	// load current access license
	private String getLicenseFromPrefs(){
		// Returns an empty string when no license is stored, and callers treat that as no license.
		SharedPreferences prefs = this.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);
		return prefs.getString("License", "");
	}

	/**
	 * Reads save_sn from the first preferences file and falls back to the second only when the
	 * first is empty; if both are empty the result is an empty string.
	 */
	private String getSavedSnFromPrefs(){
		SharedPreferences prefs = this.getSharedPreferences("jp.velberia.kmsplusoem5_preferences", Context.MODE_PRIVATE);
		String sn = prefs.getString("save_sn", "");
		if (TextUtils.isEmpty(sn)){
			prefs = this.getSharedPreferences("com.ikingsoftjp.mguardprooem5_preferences", Context.MODE_PRIVATE);
			sn = prefs.getString("save_sn", "");
		}

		return sn;
	}

	// load current access serial
	private String getSerialFromPrefs(){
		// Same two-file fallback as getSavedSnFromPrefs, but for the serial key.
		SharedPreferences prefs = this.getSharedPreferences("jp.velberia.kmsplusoem5_kms_preferences", Context.MODE_PRIVATE);
		String ret = prefs.getString("serial", "");
		if (TextUtils.isEmpty(ret)){
			prefs = this.getSharedPreferences("com.ikingsoftjp.mguardprooem5_kms_preferences", Context.MODE_PRIVATE);
			ret = prefs.getString("serial", "");
		}

		return ret;
	}

	// resolve license state from prefs: 1 lets routing go on, 0 stops it
	private int resolveLicenseState(){
		// license
		PreferenceStore prefs = PreferenceStore
				.getInstance(getBaseContext());

		// This runs on the UI thread and can block it for up to 5 seconds while a check thread
		// runs; it returns 1 at once when this is not the first run.
		if (!prefs.isAppFirstRun()){
			return 1;
		}

		if (EditionConfig.isEdition101()) {
			String sn = getSavedSnFromPrefs();
			if (TextUtils.isEmpty(sn)){
				return 1;
			}else if( checkSerialOnline(sn)) {
				AuthHelper.saveAuthState(getBaseContext(), sn, true);
				return 0;
			}else{
				return 1;
			}

		} else if (EditionConfig.isEdition102()) {
			String sn = getSerialFromPrefs();
			if (!TextUtils.isEmpty(sn))
			{
				LicenseCheckThread checkThread = new LicenseCheckThread(getApplicationContext(), sn);
				checkThread.start();
				checkThread.awaitResult(5000);

				int resultCode = checkThread.getResultCode();
				// Result 1 saves the serial as authorized, opens the main screen and returns 0 so
				// the caller schedules nothing else. Any other result, a timeout included, is
				// saved as unauthorized and falls through to return 1.
				if (resultCode == 1) {
					AuthHelper.saveAuthState(getBaseContext(), sn, true);

					// goto main activity
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
					startActivity(intent);
					finish();
					return 0;
				}else{
					AuthHelper.saveAuthState(getBaseContext(), sn, false);
				}
			}
		}else{
			// Other editions check the stored license the same way and take the same two outcomes.
			String license = getLicenseFromPrefs();
			if (!TextUtils.isEmpty(license))
			{
				LicenseCheckThread licenseCheckThread = new LicenseCheckThread(getApplicationContext(), license);
				licenseCheckThread.start();
				licenseCheckThread.awaitResult(5000);

				int resultCode = licenseCheckThread.getResultCode();
				if (resultCode == 1) {
					// authState is true
					AuthHelper.saveAuthState(getBaseContext(), license, true);

					// goto main activity
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
					startActivity(intent);
					finish();

					return 0;
				} else {
					// not async user
					AuthHelper.saveAuthState(getBaseContext(), license, false);
				}
			}
		}

		// default success to goto onlineauth
		return 1;
	}

	private String uninstallShortcutAction = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	private String appName = "Kingsoft Mobile Security";
	private void removeLegacyShortcuts(){
		PreferenceStore store = PreferenceStore.getInstance(this);
		// The store's check decides whether this run sends anything. The broadcasts are only sent
		// below API 26, and any exception is swallowed so routing still continues.
		if (store.checkAndMarkShortcutDeleted())
			return;

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Log.d("SplashActivity", "delete shortcuts");

				// Each broadcast carries the same shortcut name with a differently built target
				// intent.
				sendRemoveShortcutByActivity();
				sendRemoveShortcutByComponent();
				sendRemoveShortcutByLaunchIntent();
			}
		}catch(Exception e){

		}
	}

	private void sendRemoveShortcutByComponent(){
		Intent shortcutIntent = new Intent(uninstallShortcutAction);
		shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", appName);
		// getLocalClassName is relative to the package, so the package name is prefixed to form
		// the full class name.
		String launcherClass = getPackageName() + "." + getLocalClassName();
		ComponentName cn = new ComponentName(getPackageName(), launcherClass);
		Intent delIntent = new Intent("android.intent.action.MAIN").setComponent(cn);
		shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", delIntent);
		sendBroadcast(shortcutIntent);
	}

	public void sendRemoveShortcutByActivity() {
		Intent shortcutIntent = new Intent(uninstallShortcutAction);
		shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", appName);//快捷方式的标题
		Intent activity = new Intent(this, SplashActivity.class);
		activity.setAction(Intent.ACTION_MAIN);
		activity.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", activity);
		sendBroadcast(shortcutIntent);
	}

	public void sendRemoveShortcutByLaunchIntent(){
		Intent intent = new Intent(uninstallShortcutAction);
		intent.putExtra("android.intent.extra.shortcut.NAME", appName);//快捷方式的标题
		Intent delIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		intent.putExtra("android.intent.extra.shortcut.INTENT", delIntent);
		sendBroadcast(intent);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from a settings screen re-runs the step that opened it, and that step checks
		// the grant again.
		if (requestCode == phoneRequestCode) {
			requestPhonePermission();
		}else if(requestCode == providerRequestCode){
			requestContactsPermission();
		}else if(requestCode == storageRequestCode) {
			requestStoragePermission();
		}else if (requestCode == calllogRequestCode){
			requestCallLogPermission();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SplashActivity", "onCreate");
		setContentView(R.layout.activity_startup);
		ImageView view =  (ImageView) findViewById(R.id.iv_startup);
		view.setBackgroundResource(R.drawable.start_logo_content);

		activeInstance = SplashActivity.this;

		// The permission chain starts only on Jelly Bean and above. Older versions just show a
		// message dialog, and routing never starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			requestCallLogPermission();
		}else{
				AppUtils.showMessageDialog(this, getResources().getString(R.string.splash_auth_title),
						getResources().getString(R.string.splash_version_info_auth));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//外部不引用,需要显示dialog时必须处理release
		if(loginDialog != null)
			loginDialog.dismiss();
		if(installDialog != null)
			installDialog.dismiss();

		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(tapnowManager != null && verifying)
		{ tapnowManager.release();}

		try {
			// Removing pending runnables stops a delayed jump from starting an activity after this
			// one is gone.
			if (delayHandler != null && snAuthRunnable != null)
				delayHandler.removeCallbacks(snAuthRunnable);

			if (delayHandler != null && jumpRunnable != null)
				delayHandler.removeCallbacks(jumpRunnable);

			if (delayHandler != null && routeRunnable != null)
				delayHandler.removeCallbacks(routeRunnable);
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onPause() {
		ScreenTracker.getInstance().trackPause(this);
		super.onPause();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(logTag, "callback");
		// Each result re-runs its own step, which checks the grant again rather than reading
		// grantResults. A permanent refusal ends the chain, since asking again is refused at once.
		if (AppUtils.isPermanentlyDenied(this, permissions, grantResults)) {
			return;
		}
		if (requestCode == phoneRequestCode) {
			requestPhonePermission();
		}else if(requestCode == providerRequestCode){
			requestContactsPermission();
		}else if(requestCode == storageRequestCode) {
			requestStoragePermission();
		}else if (requestCode == calllogRequestCode){
			requestCallLogPermission();
		}

	}
	@Override
	protected void onResume() {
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

	private Runnable jumpRunnable;
	/**
	 * With a serial, an AsyncTask authorizes it off the UI thread and result 1 opens the main
	 * screen, otherwise online auth, saving the state either way. Without a serial, stored auth is
	 * read after 2500 ms.
	 */
	private void scheduleLicenseJump(){
		// jump to online auth or local main activity
		// jump using prefs
		String sn = new OnlineAuth().getSN(getApplicationContext(), getIntent(), AuthHelper.getHwid(getBaseContext()));
		if (!sn.equals("NO_SERIAL")) {

			new AsyncTask<Void, Void, Integer>(){
				@Override
				protected Integer doInBackground(Void... voids) {
					return AuthHelper.authorize(getBaseContext(), sn);
				}

				@Override
				protected void onPostExecute(Integer resultCode) {
					Intent intent = new Intent();

					boolean authState;
					if (1 == resultCode){
						intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
						authState = true;
					}else{
						// go to login or main depends on trial state
						intent.setClass(SplashActivity.this.getBaseContext(), OnlineAuthActivity.class);
						authState = false;
					}

					AuthHelper.saveAuthState(getBaseContext(), sn, authState);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}.execute();

		}
		else{

			jumpRunnable = new Runnable() {
				@Override
				public void run() {
					PreferenceStore prefs = PreferenceStore
							.getInstance(getBaseContext());

					String authCode = prefs.getAuthCode();

					// Expired online auth with no auth code opens the external start page. Edition
					// 101 or 108 does so only when prefs.isLitcity() is true, and otherwise falls
					// through to online auth.
					if (prefs.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)) {
						if ((!EditionConfig.isEdition101() || prefs.isLitcity()) && (!EditionConfig.isEdition108() || prefs.isLitcity())) {
							Log.d("SplashActivity", "jump1");
							openTapnowAndExit();
							return;
						}
					} else if (prefs.isAuthCodeState() == true || !TextUtils.isEmpty(authCode)) {
						if (!TextUtils.isEmpty(authCode)) {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(SplashActivity.this.getBaseContext(),
									NewMainActivity.class);
							startActivity(intent);
							finish();
							return;
						}
					} else {
						// Remaining case: edition 101 without isLitcity falls through to online
						// auth, and every other edition opens the external page.
						if (!EditionConfig.isEdition101() || prefs.isLitcity()) {
							Log.d("SplashActivity", "jump2");
							openTapnowAndExit();
							return;
						}
					}
					launchOnlineAuth();

				}
			};
			delayHandler.postDelayed(jumpRunnable, 2500);
		}
	}

	private void launchOnlineAuth() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(SplashActivity.this, OnlineAuthActivity.class);
		startActivity(intent);
		finish();
	}

	private Runnable routeRunnable;
	/**
	 * Follows scheduleLicenseJump, used for edition 104, but starts the result activity without
	 * CLEAR_TOP and never opens the external page.
	 */
	private void scheduleRouteJump(){
		String sn = new OnlineAuth().getSN(getApplicationContext(), getIntent(), AuthHelper.getHwid(getBaseContext()));
		if (!sn.equals("NO_SERIAL")) {
			new AsyncTask<Void, Void, Integer>(){
				@Override
				protected Integer doInBackground(Void... voids) {
					return AuthHelper.authorize(getBaseContext(), sn);
				}

				@Override
				protected void onPostExecute(Integer resultCode) {
					Intent intent = new Intent();

					boolean authState;
					if (1 == resultCode){
						intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
						authState = true;
					}else{
						// go to login or main depends on trial state
						intent.setClass(SplashActivity.this.getBaseContext(), OnlineAuthActivity.class);
						authState = false;
					}

					AuthHelper.saveAuthState(getBaseContext(), sn, authState);
					startActivity(intent);
					finish();
				}
			}.execute();

		}else {

			routeRunnable = new Runnable() {
				@Override
				public void run() {
					PreferenceStore prefs = PreferenceStore
							.getInstance(getBaseContext());
					String authCode = prefs.getAuthCode();

					Intent intent;

					// Only a true auth code state or a non-empty auth code reaches the main
					// screen; both other branches open online auth.
					if (prefs.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)) {
						// non trial period || auth failed
						intent = new Intent();
						intent.setClass(SplashActivity.this.getBaseContext(), OnlineAuthActivity.class);
					} else if (prefs.isAuthCodeState() == true || !TextUtils.isEmpty(authCode)) {
						intent = new Intent();
						intent.setClass(SplashActivity.this.getBaseContext(), NewMainActivity.class);
					} else {
						intent = new Intent();
						intent.setClass(SplashActivity.this.getBaseContext(), OnlineAuthActivity.class);
					}

					startActivity(intent);
					finish();

				}
			};
			delayHandler.postDelayed(routeRunnable, 2500);
		}
	}

	/**
	 * Starts online auth first and then the external start page on top of it, and finishes this
	 * activity 200 ms later rather than at once.
	 */
	private void openTapnowAndExit() {
		String url = EditionConfig.getStartUrl(getApplicationContext());
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(getBaseContext(), OnlineAuthActivity.class);
		startActivity(intent);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 200);
	}
}
