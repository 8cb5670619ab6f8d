/*
 * Hosts the push dialog. startPushDialog packs type, title, destination action and content into
 * extras, and onCreate rebuilds them into a PushParser.PushDialogAction with localized open and
 * close labels, shown on this activity.
 */
package jp.velberia.kmsplus.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ikingsoftjp.mguardprooem12.R;

public class PushNotifyDialogActivity extends Activity {

    public static final void startPushDialog(Context context, int type, String title, String action, String content) {
        final Intent i = new Intent();
        // NEW_TASK lets callers start this from a service or application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClass(context, PushNotifyDialogActivity.class);
        i.putExtra("title", title);
        i.putExtra("content", content);
        i.putExtra("action", action);
        i.putExtra("type", type);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final Intent i = this.getIntent();
        if (i == null) {
            finish();
        }

        // The type fallback 0 matches no branch of PushDialogAction.onConfirm, so confirming then
        // does nothing.
        final int type = i.getIntExtra("type", 0);
        final String action = i.getStringExtra("action");
        final String title = i.getStringExtra("title");
        final String content = i.getStringExtra("content");
        final NotifyDialog dialog = new PushParser.PushDialogAction(
                type,
                action,
                title,
                content,
                this.getString(R.string.dialog_open_button),
                this.getString(R.string.dialog_close_button));
        dialog.show(this);
    }
}
