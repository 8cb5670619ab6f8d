/*
 * Handles an incoming SMS broadcast. When blocking is enabled and the intent has extras, it
 * rebuilds the message from the intent's parts and asks BlockChecker2.shouldBlockSms about it. A
 * blocked message may post a notification, is saved through PhoneBlockSmsManager.insertSms, and
 * makes the method return true; otherwise it returns false.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.OperatorState;
import jp.velberia.kmsplus.core.BaseReceiver;

public class PhoneBlockSmsReceiver extends BaseReceiver {
	private static String tag = "PhoneBlockSmsReceiver";

	@Override
	public boolean handleSms(Context context, Intent intent) {
		Log.d(tag, "onReceive");
		boolean isEnabled = BlockSettings.getInstance(context).isBlockingEnabled();
		if (!isEnabled) {
			Log.d(tag, "onReceive, block closed!");
			return false;
		}

		boolean handled = false;
		Bundle bundle = intent.getExtras();
		// An intent with no extras is not handled.
		if (bundle != null) {
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			OperatorState sms = SmsRecordMapper.fromSmsMessages(messages);
			if (BlockChecker2.shouldBlockSms(context, sms.address, sms.body)) {
				Log.d(tag, "blocked " + sms.body);
				if (BlockSettings.getInstance(context).isNotificationEnabled()) {
					String title = context.getString(R.string.title_phone_block);
					String message = context.getString(R.string.phone_block_sms_notification);
					// The notification text is a format string filled in with the sender address.
					message = String.format(message, sms.address);
					NotificationHelper.showDefaultNotification(context, title, message, new Intent(context, PhoneBlockMainActivity.class));
				}

				// The database write runs on its own thread, so handleSms does not wait for it.
				SmsSaveThread thread = new SmsSaveThread(context, sms);
				thread.start();
				// True is returned as soon as the save thread starts, before the row is written.
				handled = true;
			}
			Log.d(tag, sms.address + "," + sms.body);
		}
		return handled;
	}

	/**
	 * Holds the parsed message until run passes it to insertSms.
	 */
	class SmsSaveThread extends Thread {
		private Context context;
		private OperatorState sms;

		public SmsSaveThread(Context context, OperatorState sms) {
			super();
			this.context = context;
			this.sms = sms;
		}

		public void run() {
			PhoneBlockSmsManager.getInstance(context).insertSms(sms);
			super.run();
		}
	}
}
