/*
 * Runs the app's long-lived protection service: once an optional online license check passes,
 * startProtection registers content observers on SMS, the block-list provider, contacts and the
 * call log, plus receivers for screen, package-install and incoming-SMS broadcasts and a
 * call-state listener, and schedules the app's periodic alarms. onCreate, onStartCommand and
 * onDestroy each run the same gate. If a stored auth code exists and is expired or not marked
 * valid, an AuthThread checks it off the main thread and posts 1, 2 or 3 to a Handler. 1 and 3 let
 * the caller continue, and 2 stops the service. Start intents name an "action" extra that
 * dispatchAction routes to the alarm, lock screen, push, app-log dialog or app lock. onDestroy
 * stops the monitors, unregisters observers and the call listener, then starts the service again.
 */
package jp.velberia.kmsplus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Arrays;
import java.util.Random;

import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;
import jp.velberia.kmsplus.anti.AntiScanManager;
import jp.velberia.kmsplus.anti.PackageAddedReceiver;
import jp.velberia.kmsplus.appLock.AppLockService;
import jp.velberia.kmsplus.block.BlockContactManager;
import jp.velberia.kmsplus.block.BlockListLoader;
import jp.velberia.kmsplus.block.BlockStatsLoader;
import jp.velberia.kmsplus.block.PhoneBlockCallListener;
import jp.velberia.kmsplus.block.PhoneBlockObserver;
import jp.velberia.kmsplus.block.PhoneBlockSmsManager;
import jp.velberia.kmsplus.block.PhoneBlockSmsReceiver;
import jp.velberia.kmsplus.burglar.BurglarAlarmPlayer;
import jp.velberia.kmsplus.burglar.BurglarSmsObserver;
import jp.velberia.kmsplus.burglar.BurglarSmsReceiver;
import jp.velberia.kmsplus.burglar.BurglarTopActivityMonitor;
import jp.velberia.kmsplus.burglar.LockScreenView;
import jp.velberia.kmsplus.core.CallLogObserver;
import jp.velberia.kmsplus.core.CallStateDispatcher;
import jp.velberia.kmsplus.core.ContentChangeDispatcher;
import jp.velberia.kmsplus.core.MySmsReceiver;
import jp.velberia.kmsplus.privacy.PrivacyCallHandler;
import jp.velberia.kmsplus.privacy.PrivacyDbInitializer;
import jp.velberia.kmsplus.privacy.SmsReceiver;
import jp.velberia.kmsplus.push.GcmRegistration;
import jp.velberia.kmsplus.push.PushParser;
import jp.velberia.kmsplus.push.PushPoller;
import jp.velberia.kmsplus.traffic.TrafficDefenseManager;

public class PhoneSafeService extends Service {

	String TAG = "PhoneSafeService";
	
	private jp.velberia.kmsplus.appLock.AppLockService appLockManager;
	private jp.velberia.kmsplus.burglar.BurglarTopActivityMonitor lockScreenGuard;

	/**
	 * Computed once when the class loads, from a time-seeded Random, so every startForeground call
	 * in one process reuses the same id.
	 */
	private static final int foregroundNotificationId = (new Random(System.currentTimeMillis())).nextInt() * 1000;
	
	/**
	 * onBind hands out an instance with no methods, so binding gives a client no API and only
	 * keeps the service alive while bound.
	 */
	public class LocalBinder extends Binder {
	}
	
	/**
	 * Reads the counter kept by AppLogAlarm and turns the byte count into a locale-formatted size
	 * string; only the older-platform branch of showAppLogDialog uses it.
	 */
	private String formatCacheSize(Context context) {
		long size = AppLogAlarm.getCleanedSpace(context);
		return Formatter.formatFileSize(context, size);
	}

	/**
	 * Called only after the license gate passes, and at most once per gate pass. cancelAll clears
	 * this app's posted notifications before the foreground one goes up. On API 18 through 25
	 * neither branch runs, so startForeground is not called there.
	 */
	private void startProtection() {	
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();
		Notification notification;
		if (android.os.Build.VERSION.SDK_INT < 18) {
			notification = new Notification();
			startForeground(foregroundNotificationId, notification);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "id";
			String channelName = "name";
			// Low importance keeps the persistent notification silent; creating a channel whose id
			// already exists does not add a second one.
			manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));

			notification = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(R.drawable.main_icon)
					.setContentText(getString(R.string.phoneSafeService_foreground_text))
					.build();
			startForeground(foregroundNotificationId, notification);
		}

		// 注册防盗短信监听
		Handler burglarHandler = new Handler();
		// One dispatcher forwards each SMS-provider change to both observers added below. It is
		// stored in smsObserver only if registration succeeds, so unregisterObservers skips it
		// when this throws.
		ContentChangeDispatcher smsObserver = new ContentChangeDispatcher(getBaseContext(), burglarHandler);
		smsObserver.addObserver(new BurglarSmsObserver());
		// 私密短信权限初始化
		smsObserver.addObserver(new PrivacyDbInitializer());
		try {
			getContentResolver().registerContentObserver(
					Uri.parse("content://sms/"), 
					true, 
					smsObserver);
			this.smsObserver = smsObserver;
		} catch (Exception e) {
			Log.d(TAG, "cannot register" + e.getMessage());
		}

		// 注册短信拦截监听（用于数据库的同步）
		PhoneBlockObserver smsObserver2 = new PhoneBlockObserver(getBaseContext(), new Handler());
		getContentResolver().registerContentObserver(
				Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"),
				true,
				smsObserver2);
		contactObserver = smsObserver2;
		// Set here so onDestroy unregisters only when this method actually ran; if the gate
		// stopped the service first, nothing is unregistered.
		observersRegistered = true;

		// Edition 108 skips the contacts and call-log observers, leaving callLogObserver null.
		if (!EditionConfig.isEdition108()) {
			try {
				getContentResolver().registerContentObserver(
						Uri.parse("content://com.android.contacts/contacts"),
						true,
						smsObserver2);

				// 注册来电、来电拦截监听
				CallLogObserver callObserver = new CallLogObserver(getBaseContext(), new Handler());
				getContentResolver().registerContentObserver(
						CallLog.Calls.CONTENT_URI,
						true,
						callObserver);
				callLogObserver = callObserver;
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}

		// 注册防盗亮屏事件
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		AntiBroadcastReceiver receiver = new AntiBroadcastReceiver();
		registerReceiver(receiver, intentFilter);
		// 注册安装事件监听 借用防病毒扫描服务中监听安装程序动作
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(new PackageAddedReceiver(), filter);
		// 注册短信接收事件，然后进行拦截
		final IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		smsFilter.setPriority(Integer.MAX_VALUE);
		smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
		MySmsReceiver iReceiver = new MySmsReceiver();
		// 注册防盗短信监听
		iReceiver.addListener(new BurglarSmsReceiver());
		if (EditionConfig.isDefaultEdition()) {
			// 注册自定义短信拦截监听
			iReceiver.addListener(new PhoneBlockSmsReceiver());
		}
		registerReceiver(iReceiver, smsFilter);
		// 注册自定义短信拦截监听(用于私密短信）此广播接收者也可以做一些初始化的工作
		if (EditionConfig.isDefaultEdition()) {
			// The default edition registers a second receiver on the same filter, so each incoming
			// SMS reaches both receivers.
			registerReceiver(new SmsReceiver(), smsFilter);
		}
		
		TrafficDefenseManager.getInstance(getBaseContext()).scheduleAlarms();
		
		AntiScanManager.scheduleScan(getBaseContext());
		
		// 判断是否启用应用行为记录，启用则注册
		if (PreferenceStore.getInstance(getBaseContext()).isAppLogOpen()) {
			AppLogAlarm.registerAppLogShow(getBaseContext());
		}
		
		// 开线程对原始数据进行处理
		StartupThread thread = new StartupThread(getBaseContext());
		thread.start();

		// 启用 push 监听
		if (EditionConfig.isUnrestricted()) {
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(pushReceiver, new IntentFilter(PushPoller.pollAction), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(pushReceiver, new IntentFilter(PushPoller.pollAction));
			}
		}
		PushPoller.schedulePolling(this);

		restoreAppLock();
		// listenPhoneState returns early when a listener exists, so this call and the one in
		// handleStartIntent register only once.
		listenPhoneState();
		
		Log.d(TAG, "onCreate end");
	}

	@Override
	public IBinder onBind(Intent intent) {
		LocalBinder binder = new LocalBinder();
		return binder;
	}

	/**
	 * Editions main, 100s and 200s other than 215 are gated. An empty code, or one that is neither
	 * expired nor invalid, starts protection at once (case 4). Example: code present, expired
	 * false, state valid gives case 4. Code present and expired starts an AuthThread. The
	 * anonymous Handler is created here on the main thread, so startProtection or stopSelf runs
	 * there when the result arrives.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	if ((EditionConfig.isMainEdition()||EditionConfig.isEdition100s()||EditionConfig.isEdition200sExcept215()) && !EditionConfig.isEdition215()){
			PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
			String code = store.getAuthCode();
			Log.d(TAG, String.format("onCreate: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s",
					code, store.isOnlineAuthExpired(), store.isAuthCodeState()));
			if (!TextUtils.isEmpty(code) && (store.isOnlineAuthExpired() || !store.isAuthCodeState())) {
				Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1 || msg.what == 3) {
							Log.d(TAG, "onCreate: 1 and 3. auth verify success");
							startProtection();
						} else if (msg.what == 2){
							Log.d(TAG, "onCreate: 2. auth verify failed");
							stopSelf();
						}
					}
					
				};
				AuthThread thread = new AuthThread(handler);
				thread.start();
			}else {
				Log.d(TAG, "onCreate: 4. auth verify success");
				startProtection();
			}
		}else {
			Log.d(TAG, "onCreate: 5. auth verify success");
			startProtection();
		}
		
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		// Duration 0 is Toast.LENGTH_SHORT.
		Toast.makeText(getBaseContext(), getString(R.string.app_name) + getString(R.string.anti_scan_service_finished), 0).show();
		
		if (appLockManager != null) {
			appLockManager.stop();
		}
		
		if (lockScreenGuard != null) {
			lockScreenGuard.stop();
		}
		
		// Same gate as onCreate, but a rejected code (message 2) only logs, so the service stays
		// stopped. On success, or when auth is not needed, restartSelf starts a new instance after
		// this one is gone.
		try {
			if ((EditionConfig.isMainEdition() || EditionConfig.isEdition100s()||EditionConfig.isEdition200sExcept215()) && !EditionConfig.isEdition215()) {
				PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
				String code = store.getAuthCode();
				Log.d(TAG, String.format("onDestroy: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s",
						code, store.isOnlineAuthExpired(), store.isAuthCodeState()));
				if (!TextUtils.isEmpty(code) && (store.isOnlineAuthExpired() || !store.isAuthCodeState())) {
					Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 1 || msg.what == 3) {
								Log.d(TAG, "onDestroy: 1 and 3. auth verify success");
								restartSelf();
							} else if (msg.what == 2){
								Log.d(TAG, "onDestroy: 2. auth verify failed");
							}
						}
						
					};
					AuthThread thread = new AuthThread(handler);
					thread.start();
				}else {
					Log.d(TAG, "onDestroy: 4. auth verify success");
					// 停止服务后重开自身
					restartSelf();
				}
			}else {
				Log.d(TAG, "onDestroy: 5. auth verify success");
				// 停止服务后重开自身
				restartSelf();
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.getMessage());
		}
		
		// 注销内容观察者
		if (observersRegistered) {
			unregisterObservers();
		}

		// LISTEN_NONE detaches the dispatcher from TelephonyManager.
		if (stateListener != null) {
			TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tpm.listen(stateListener, PhoneStateListener.LISTEN_NONE);
			stateListener = null;
		}
	}

	/**
	 * The first start can run two auth checks at once, one from onCreate and one here. While the
	 * check is pending this returns START_STICKY right away, and the intent is handled later by
	 * StartCommandHandler, or dropped if the code is rejected.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
        if ((EditionConfig.isMainEdition()||EditionConfig.isEdition100s()||EditionConfig.isEdition200sExcept215()) && !EditionConfig.isEdition215()) {

            PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
			String code = store.getAuthCode();
			Log.d(TAG, String.format("onStartCommand: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s",
					code, store.isOnlineAuthExpired(), store.isAuthCodeState()));
			if (!TextUtils.isEmpty(code) && (store.isOnlineAuthExpired() || !store.isAuthCodeState())) {
				Handler onStartCommandAuthHandler = new StartCommandHandler(intent, startId, flags);
				AuthThread thread = new AuthThread(onStartCommandAuthHandler);
				thread.start();
				return START_STICKY;
			}else {
				Log.d(TAG, "onStartCommand: 4. auth verify success");
			}
        } else {
            Log.d(TAG, "onStartCommand: 5. auth verify success");
        }

		// START_STICKY below asks the system to recreate the service after it is killed; that
		// restart delivers a null intent.
		handleStartIntent(intent);

		// 同样返回 START_STICKY 保证被系统 kill 后会自动重启
		return START_STICKY;
	}

	/**
	 * A null intent (a sticky restart) skips dispatch but still registers for push and ensures the
	 * call-state listener.
	 */
	private void handleStartIntent(Intent intent) {
        if (EditionConfig.isUnrestricted()) {
            // 注册gcm，接受消息推送
            GcmRegistration.register(getApplicationContext());
        }

		if (intent != null) {
			dispatchAction(intent);
		}

		listenPhoneState();
	}
	
	/**
	 * Fired by the polling alarm. Once push registration is active, polling is cancelled because
	 * push delivers messages instead; otherwise one poll runs.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (PushPoller.pollAction.equals(action)) {
				if (GcmRegistration.isPushEnabled(context)) {
					PushPoller.cancelPolling(context);
				} else {
					new PushPoller(context).start2();
				}
			}
		}
	};


	/**
	 * A null bundle gives false, so dispatchAction never reads extras from a null bundle.
	 */
	private boolean hasAction(Bundle bundle, String action) {
		return bundle != null && action.equals(bundle.getString("action"));
	}

	/**
	 * Only the first matching action runs. For "burglar_alarm", start wins when both start and
	 * stop are true.
	 */
	private void dispatchAction(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (hasAction(bundle, "burglar_alarm")) {
			if (bundle.getBoolean("start", false)) {
				BurglarAlarmPlayer.getInstance().startAlarm(getBaseContext());
			} else if (bundle.getBoolean("stop", false)) {
				BurglarAlarmPlayer.getInstance().stopAlarm();
			}
		} else if (hasAction(bundle, "action_lock_screen")) {
			// 开启防盗监听
			if (lockScreenGuard == null) {
				// The monitor is created once and reused, so repeated lock-screen actions restart
				// the same instance.
				lockScreenGuard = new BurglarTopActivityMonitor(this);
			}
			lockScreenGuard.start();

			// 显示锁定界面
			startAlarmCheck();
		} else if (hasAction(bundle, "action_push_handle")) {
			String messageText = bundle.getString("message");
			PushParser.getInstance().handlePushMessage(this, messageText);
		} else if (hasAction(bundle, "action_app_log")) {
			showAppLogDialog();
			
		} else if (hasAction(bundle, "action_app_lock")) {
			// An app lock already running is left alone; a newly created one, or a stopped one, is
			// started.
			if (appLockManager == null) {
				appLockManager = new AppLockService(this);
			}else if (appLockManager.isStarted()) {
				return;
			}
			
			appLockManager.start();
		}
	}

	/**
	 * Non-null means the dispatcher is registered with TelephonyManager; onDestroy clears it after
	 * detaching.
	 */
	private CallStateDispatcher stateListener;

	private void listenPhoneState() {
		if (stateListener != null) {
			return;
		}
		TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		stateListener = new CallStateDispatcher();
		// Each call-state change goes to the blocking listener first, then the privacy handler, in
		// the order added.
		stateListener.addListener(new PhoneBlockCallListener(getBaseContext()));
		// 注册私密通话监听
		stateListener.addListener(new PrivacyCallHandler(getBaseContext()));
		tpm.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private ContentObserver smsObserver;
	private ContentObserver contactObserver;
	private ContentObserver callLogObserver;
	boolean observersRegistered = false;

	private void unregisterObservers() {
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}

		if (contactObserver != null) {
			getContentResolver().unregisterContentObserver(contactObserver);
		}

		if (callLogObserver != null) {
			getContentResolver().unregisterContentObserver(callLogObserver);
		}

		observersRegistered = false;
	}

	// 已设置密码时恢复应用锁
	private void restoreAppLock() {
		jp.velberia.kmsplus.privacy.PrivacySettings settings = new jp.velberia.kmsplus.privacy.PrivacySettings(
				this);
		String password = settings.getStringSetting(
				"password", null);
		if (password != null) {
			appLockManager = new AppLockService(this);
			appLockManager.start();
			if (!AppUtils.hasMultipleCameras(this)) {
				// 一个摄像头: 关闭
				PreferenceStore.getInstance(this).setInvaderSwitch(false);
			}
		}
	}

	/**
	 * Shows the lock overlay each time the lock-screen action arrives.
	 */
	private void startAlarmCheck() {
		LockScreenView lockView = new LockScreenView(this);
		lockView.show();
	}
	
	/**
	 * A dialog built from a service context needs a system overlay window, so without overlay
	 * permission nothing is shown and the counters are not reset.
	 */
	private void showAppLogDialog() {
		if (!AppUtils.canDrawOverlays(this)) {
			Log.d(TAG, "log dialog: no overlay permission");
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.layout_app_log, null);
		
		View.OnClickListener listener;
		
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		//  SYSTEM_ALERT_WINDOW权限修改:8.0适配
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setCanceledOnTouchOutside(true);
		
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		};
		
        Button positiveButton = (Button) contentView.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(listener);
        
        TextView textView = (TextView) contentView.findViewById(R.id.content);
        String text;
        // From Marshmallow, outside edition 108, the text shows only the count; otherwise it shows
        // the count and the cleaned size.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EditionConfig.isEdition108()) {
        	text = String.format(getString(R.string.app_log_dialog_content_over_7), "" + AppLogAlarm.getShowCount(this));
        } else {
        	text = String.format(getString(R.string.app_log_dialog_content), "" + AppLogAlarm.getShowCount(this), formatCacheSize(this));
        }
        textView.setText(text);
       
        dialog.show();
        // Set after show() because the dialog builds its own content while showing, and this call
        // replaces it with the inflated layout.
        dialog.getWindow().setContentView(contentView);

		// Counters reset after display, so the next dialog counts only events since this one.
		refreshState(this);
	}
	
	private void refreshState(Context context) {
		AppLogAlarm.resetShowCount(context);
    	AppLogAlarm.resetCleanedSpace(context);
	}
	
	/**
	 * 启动同步数据库的线程
	 * 
	 */
	class StartupThread extends Thread {
		private Context context;

		public StartupThread(Context context) {
			this.context = context;
		}

		/**
		 * The four reloads run one after another. With no Runnable target, the final super.run
		 * does nothing.
		 */
		@Override
		public void run() {
			BlockContactManager.getInstance(context).reloadContacts();
			PhoneBlockSmsManager.getInstance(context).reload();
			BlockListLoader.getInstance(context).reload();
			BlockStatsLoader.getInstance(context).reload();
			super.run();
		}
	}
	
	/*
	 * 在线认证，并把结果通知给 handler
	 */
	class AuthThread extends Thread {
		private Handler handler;
		
		AuthThread(Handler mHandler) {
			handler = mHandler;
		}

		/**
		 * Result mapping: 1 saves a valid state and posts 1. Codes 2 to 8 clear the stored code
		 * and its state, then post 2. Any other value, such as a network failure, posts 3, which
		 * callers treat as success. Example: 5 clears the code and posts 2. The last line then
		 * saves the state again, with the code as it stands after any clearing.
		 */
		@Override
		public void run() {
			PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
			int what = AuthHelper.authorize(getBaseContext(), store.getAuthCode());
			Log.d(TAG, "online auth, result:" + what);
			boolean result = false;
			if (what == 1) {
				result = true;
				Log.d(TAG, "Thread 1. auth verify success");
				AuthHelper.saveAuthState(getBaseContext(), store.getAuthCode(), result);
				handler.sendEmptyMessage(1);
			}else if (Arrays.asList(new Integer[] {2,3,4,5,6,7,8}).contains(what)) {
				result = false;
				Log.d(TAG, "Thread 2. auth verify failed");
				store.setAuthCodeState(false);
				store.setAuthCode("");
				handler.sendEmptyMessage(2);
			} else {
				result = false;
				Log.d(TAG, "Thread 3. net disconnected. auth verify success");
				handler.sendEmptyMessage(3);
			}
			AuthHelper.saveAuthState(getBaseContext(), store.getAuthCode(), result);
		}
	}
	
	/*
	 * 处理 onStartCommand
	 */
	class StartCommandHandler extends Handler {

		Intent intent;
		int flags;
		int startId;
		
		/**
		 * Keeps the original start intent so handleStartIntent can run once the auth result
		 * arrives; it is created in onStartCommand on the main thread, where handleMessage runs.
		 */
		StartCommandHandler(Intent it, int sId, int fg) {
			intent = it;
			startId = sId;
			flags = fg;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 || msg.what == 3) {
				Log.d(TAG, "onStartCommand: 1 and 3. auth verify success");
				handleStartIntent(intent);
			} else if (msg.what == 2){
				Log.d(TAG, "onStartCommand: 2. auth verify failed");
				stopSelf();
			}
		}
		
	}
	
	// 服务销毁后，重开自身
	private void restartSelf() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PhoneSafeService.class);
		startService(intent);
	}
}
