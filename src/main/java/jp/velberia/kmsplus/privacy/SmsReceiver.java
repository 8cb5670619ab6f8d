/*
 * Intercepts incoming SMS from privacy contacts. The message parts are joined, and if the sender
 * is found in the privacy database the contact id is attached and the broadcast is aborted. Then
 * the configured alert runs, the message is inserted into the sms table of privacy.db, and a
 * notification may be posted. Senders that are not found leave the broadcast untouched.
 */
package jp.velberia.kmsplus.privacy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.OperatorState;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.block.SmsRecordMapper;

public class SmsReceiver extends BroadcastReceiver {

	private void saveSmsAndNotify(Context context, jp.velberia.kmsplus.OperatorState sms){
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		PrivacySettings settings = new PrivacySettings(context);
		// Stored value 2 also applies interrupt mode 2 before vibrating, 1 vibrates only, and 0
		// (the seeded default) does neither; fallback 2 applies only if the key is missing.
		int action = settings.getIntSetting("sms_handle_method", 2);
		
		switch (action) {
			case 2:
				AntiUtils.applyInterruptMode(context, 2);
				// fall through
			case 1:
				// Wait 100 ms, vibrate 10, wait 100, vibrate 1000; repeat index -1 plays the
				// pattern once.
				long[] pattern = { 100, 10, 100, 1000 };
				if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
	                vibrator.vibrate(VibrationEffect.createWaveform(pattern,-1));
	            } else {
	                vibrator.vibrate(pattern, -1);
	            }
				break;
			default:
				break;
		}
		
		ContentValues values = SmsRecordMapper.toContentValues(sms);
		// Links the stored row to its privacy contact.
		values.put("privacy_contact_id", sms.contactId);
		SQLiteDatabase db = PrivacyDatabase.openDatabase(context, "privacy.db",true);
		db.insert("sms", null, values);
		db.close();
		if (settings.getBooleanSetting("notification_bar_switch", false)){
			String title="";
			String content = settings.getStringSetting("privacy_sms_notify", "");
			Intent intent = new Intent(context,CheckPwdActivity.class);
			NotificationHelper.showNotification(context, title, content,
				android.R.drawable.sym_action_email, intent);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
			return;
		if (null == intent.getExtras())
			return;
		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		OperatorState sms = SmsRecordMapper.fromSmsMessages(msgs);
		long contactId = PrivacyDatabase.findContactId(context, sms.address);
		if (-1 == contactId)
			return;
		sms.contactId = contactId;
		// Stops delivery of this ordered broadcast to lower-priority receivers, before the message
		// is saved.
		abortBroadcast();
		saveSmsAndNotify(context, sms);
	}
}
