/*
 * Reacts to call states for numbers kept in the privacy database, but only once a privacy password
 * is set. On ringing, it looks the number up on a background task and blocks until that finishes.
 * If the number is found, it applies the stored call action: silence, vibrate, or end the call and
 * post a notification. On idle or off-hook it calls restoreRingerMode to undo those ringer
 * changes, and idle also requests interrupt mode 1. The constructor fetches TelecomManager and
 * binds NotificationListener, the same service that setInterruptMode sends start intents to.
 */
package jp.velberia.kmsplus.privacy;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.NotificationListener;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.block.RingerModeManager;
import jp.velberia.kmsplus.core.CallStateListener;

@SuppressLint("NewApi")
public class PrivacyCallHandler implements CallStateListener {
	private Context context = null;

	public PrivacyCallHandler(Context context){
		this.context = context;
		initTelephonyAndBind(this.context);
	}

	/**
	 * Only on SDK levels above 21 does this do anything: the mode travels as the "filter" extra of
	 * a start intent to NotificationListener. On older devices only the ringer change made by the
	 * caller takes effect.
	 */
	private void setInterruptMode(int mode){
		if (Build.VERSION.SDK_INT > 21) {
			Intent intent = new Intent();
			intent.setClass(context, NotificationListener.class);
			intent.setAction("ACTION_REQUEST_INTERRUPTION_FILTER");
			intent.putExtra("filter", mode);
			context.startService(intent);
		}
	}

	private TelecomManager telephony = null;
	/**
	 * Ends calls through TelecomManager (needs ANSWER_PHONE_CALLS). If it is missing, telephony
	 * stays null and action 2 skips ending the call. The bind below runs either way.
	 */
	private void initTelephonyAndBind(Context context) {
		if (telephony == null){
			try {
				telephony = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (Build.VERSION.SDK_INT > 21) {
			try {
				Intent intent = new Intent(this.context, NotificationListener.class);
				// BIND_AUTO_CREATE creates the service if needed and keeps it while the binding
				// lasts; the connection below stores nothing from it.
				this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	@SuppressLint("NewApi")
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	
	/**
	 * Action comes from calls_handle_method: 0 sets mode 3, then saves and sets ringer mode 0; 1
	 * saves and sets ringer mode 1; 2 ends the call and may notify. 3 and any other value do
	 * nothing, and the ringer changes are undone in handleCallState on idle or off-hook.
	 */
	private void handleCallAction(int action,String phoneNumber){
		PrivacySettings settings = new PrivacySettings(context);
		switch (action) {
			case 0:
				setInterruptMode(3);
				Log.d("tqtest", "#setInterruptMode,mode:3");
				RingerModeManager.getInstance().saveAndSetRingerMode(context, 0);
				break;
			case 1:
				RingerModeManager.getInstance().saveAndSetRingerMode(context, 1);
				break;
			case 2:
				if (telephony != null) {
					try {
						AntiUtils.endCall(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (settings.getBooleanSetting("notification_bar_switch", false)){
					String title="";
					String content = settings.getStringSetting("privacy_call_notify", "");
					new AntiUtils.ContactNameResolver().resolve(context, phoneNumber);
					Intent intent = new Intent(context,CheckPwdActivity.class);
						
					NotificationHelper.showNotification(context, title, content,
							android.R.drawable.sym_call_missed, intent);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean handleCallState(int state, String inNum) {
		PrivacySettings settings = new PrivacySettings(context);
		String password = settings.getStringSetting("password", null);
		if (TextUtils.isEmpty(password))
			return false;
		switch (state){
			case TelephonyManager.CALL_STATE_RINGING:
				if (!TextUtils.isEmpty(inNum)){
					ContactLookupTask task = new ContactLookupTask(context, inNum);
					// execute then get: the lookup runs on the AsyncTask thread while this thread
					// waits, so found is set before it is read below. If get throws, the trace is
					// printed and found stays false.
					task.execute(new Void[0]);
					try {
						task.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!task.found)
						break;
					// Fallback 3 matches no case in handleCallAction, so a missing setting means
					// no action.
					int action = settings.getIntSetting("calls_handle_method", 3);
					handleCallAction(action, inNum);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				setInterruptMode(1);
				// fall through
			case TelephonyManager.CALL_STATE_OFFHOOK:
				RingerModeManager.getInstance().restoreRingerMode(context);
				break;
			default:
				break;
		}
		return true;
	}

	class ContactLookupTask extends AsyncTask {
		private boolean found = false;
		private boolean done = false;
		private Context context;
		private String number;

		public ContactLookupTask(Context context, String number){
			this.context = context;
			this.number = number;
		}

		protected synchronized void notifyWaiters() {
			notifyAll();
		}

		/**
		 * findContactId gives -1 when the number is not stored, and any other id marks it found;
		 * for example, id 5 sets found, while -1 leaves it false.
		 */
		protected Void checkContact(Void... args) {
			if (-1 != PrivacyDatabase.findContactId(context, number))
				found = true;
			notifyWaiters();
			done = true;
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return checkContact((Void[])params);
		}
	}
}
