package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import jp.velberia.kmsplus.privacy.PrivacySettings;

@SuppressLint("NewApi")
public class NotificationListener extends NotificationListenerService {

	public static final String TAG = "NotificationListener";

	private static final String ACTION_REQUEST_INTERRUPTION_FILTER = "ACTION_REQUEST_INTERRUPTION_FILTER";
	private static final String KEY_FILTER = "filter";

	public static int savedInterruptionFilter;

	public class LocalBinder extends Binder {
	}

	/**
	 * Broadcasts an explicit intent naming this class, carrying the filter under KEY_FILTER.
	 */
	public static void sendFilterRequest(Context context, int filter) {
		context.sendBroadcast(createFilterIntent(context, filter));
	}

	public static Intent createFilterIntent(Context context, int filter) {
		Intent intent = new Intent(context, NotificationListener.class);
		intent.setAction(ACTION_REQUEST_INTERRUPTION_FILTER);
		intent.putExtra(KEY_FILTER, filter);
		return intent;
	}

	private LocalBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "#onBind");
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "#onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onInterruptionFilterChanged(int interruptionFilter) {
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		Log.d(TAG, "#onListenerConnected");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "#onCreate");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d(TAG, "#onNotificationPosted");
	}

	/**
	 * Only notifications from com.android.server.telecom are considered; every other package is
	 * just logged.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
		Log.d(TAG, "#onNotificationPosted with ranking map");
		Log.d(TAG, "key: " + sbn.getPackageName());
		if (sbn.getPackageName().equals("com.android.server.telecom")) {
			PrivacySettings privacy = new PrivacySettings(getBaseContext());
			// The flag defaults to false, so nothing is cancelled unless it was set beforehand.
			boolean deleteNotification = privacy.getBooleanSetting("delete_phone_notify", false);
			if (deleteNotification) {
				cancelNotification(sbn.getKey());
				// The flag is cleared after one cancel, so each time it is set only the next
				// telecom notification is removed.
				privacy.putBooleanSetting("delete_phone_notify", false);
			}
		}
	}

	@Override
	public void onNotificationRankingUpdate(RankingMap ranking) {
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d(TAG, "#onNotificationRemoved");
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn, RankingMap ranking) {
		Log.d(TAG, "#onNotificationRemoved with ranking map");
	}

	/**
	 * Only ACTION_REQUEST_INTERRUPTION_FILTER intents that carry KEY_FILTER do anything; a null
	 * intent, an empty action or a missing extra falls through to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Log.d(TAG, "onStartCommand(" + intent.getAction() + ", " + flags + ", " + startId + ")");
		}
		if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
			if (ACTION_REQUEST_INTERRUPTION_FILTER.equals(intent.getAction())) {
				if (intent.hasExtra(KEY_FILTER)) {
					// The default is never used because hasExtra was checked just above.
					int filter = intent.getIntExtra(KEY_FILTER, INTERRUPTION_FILTER_NONE);
					// Values other than ALL, PRIORITY and NONE are ignored without a log.
					switch (filter) {
					case INTERRUPTION_FILTER_ALL:
					case INTERRUPTION_FILTER_PRIORITY:
					case INTERRUPTION_FILTER_NONE:
						Log.d(TAG, "requestInterruptionFilter(" + filter + ")");
						// Any exception is logged and swallowed, so onStartCommand always reaches
						// super.
						try {
							// Save the old interruption mode
							savedInterruptionFilter = getCurrentInterruptionFilter();
							Log.d(TAG, "old mode:" + savedInterruptionFilter);
							requestInterruptionFilter(filter);
						} catch (Exception e) {
							Log.i(TAG, "#requestInterruptionFilter");
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
