/*
 * Receives Firebase messages and forwards their payload as a string to PhoneSafeService under
 * action "action_push_handle". Every message is logged, but forwarding happens only when the
 * edition is unrestricted, and a data payload takes precedence over a notification body.
 */
package jp.velberia.kmsplus.push;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.PhoneSafeService;

import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    private void sendToPhoneSafe(String m) {
        Intent i = new Intent(this, PhoneSafeService.class);
        i.putExtra("action", "action_push_handle");
        i.putExtra("message", m);
        startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("GCMPush", "has been created");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        final RemoteMessage.Notification notification = message.getNotification();
        Log.d("GCMPush", "From: " + message.getFrom());
        Log.d("GCMPush", "Notification Message Body: " + (notification != null ? notification.getBody() : null));
        Log.d("GCMPush", "Notification Message Data: " + message.getData());
        if (!EditionConfig.isUnrestricted()) return;

        final Map<String, String> data = message.getData();

        if (data != null && data.size() > 0) {
            // The data map becomes a JSON object string: for example, {type=1, title=T} gives
            // {"type":"1","title":"T"}. Values stay strings, which org.json getInt still reads
            // when they are numeric.
            JSONObject msg = new JSONObject(data);
            sendToPhoneSafe(msg.toString());
        } else if (notification != null) {
            // getBody may be null, and it is forwarded as is.
            sendToPhoneSafe(notification.getBody());
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d("GCMPush", "msg send");
    }
}
