package message;

import android.app.Activity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.push.PushDataStore;

/**
 * The home screen's message line: the title of the newest saved notice.
 */
public class MainMessageHelper {

    public static void updateMainMessage(Activity activity, TextView textView) {
        List<HashMap<String, String>> messages = PushDataStore.getMessages(activity);
        textView.setText(messages == null ? "" : messages.get(0).get("title"));
    }
}
