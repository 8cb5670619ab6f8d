/*
 * Shows a short toast with the outcome of an SMS sent by the app, based on the result code set on
 * the send-status broadcast.
 */
package jp.velberia.kmsplus.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

public class SmsSendMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("jp.velberia.kmsplus.send_sms")) {
			int resultCode = getResultCode();
			switch (resultCode) {
			case Activity.RESULT_OK:
				Toast.makeText(context, R.string.sms_send_succeed, Toast.LENGTH_SHORT).show();
				break;
				
			// Only a generic failure produces the failure toast; any other error code falls
			// through the switch without a toast.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(context, R.string.sms_send_failed, Toast.LENGTH_SHORT).show();
				
			}
		} else if (intent.getAction().equals("jp.velberia.kmsplus.delivered_sms")) {
			getResultCode();
		}
	}

}
