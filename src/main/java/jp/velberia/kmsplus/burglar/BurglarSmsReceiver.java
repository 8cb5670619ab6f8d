/*
 * Handles an incoming SMS broadcast by merging its message parts through SmsRecordMapper into one
 * body and sender. It then hands them to BurglarHandler. It returns true only when the handler
 * accepts the message, and false when the intent has no extras.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import jp.velberia.kmsplus.OperatorState;
import jp.velberia.kmsplus.block.SmsRecordMapper;
import jp.velberia.kmsplus.core.BaseReceiver;

@SuppressLint("NewApi")
public class BurglarSmsReceiver extends BaseReceiver {

    private final String logTag = "BurglarSmsReceiver";

    @Override
    public boolean handleSms(Context context, Intent intent) {
        boolean handled = false;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // One broadcast can carry several parts of one long message; each part is logged, then
            // the parts are merged into one state.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

            for (SmsMessage message : messages) {
                Log.d(logTag, "BurglarSmsReceiver -- timsstamp:"
                        + message.getTimestampMillis()
                        + ",body:" + message.getMessageBody()
                        + ",adress:" + message.getOriginatingAddress());
            }

            OperatorState state = SmsRecordMapper.fromSmsMessages(messages);
            Log.d(logTag, state.body + " " + state.address);
            BurglarHandler handler = new BurglarHandler(context);
            if (handler.handleMessage(state.body, state.address)) {
                handled = true;
            }
        }

        return handled;
    }
}
