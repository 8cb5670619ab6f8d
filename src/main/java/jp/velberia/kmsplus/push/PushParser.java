/*
 * Turns a JSON push message into a stored notification and, if popups are enabled, a sound plus a
 * dialog. handlePushMessage requires all seven fields and drops messages aimed at another version
 * group or oemid. It also drops a message whose date equals the last stored poll time, before
 * saving through PushDataStore. PushDialogAction decides what confirming the dialog opens, and
 * ShowNotifyDialogWhenNotifyClicked rebuilds that dialog from intent extras.
 */
package jp.velberia.kmsplus.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.io.IOException;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeSetActivity;
import jp.velberia.kmsplus.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser {
    private static PushParser instance;

    /**
     * Created on the first call and shared afterwards; it holds no state.
     */
    public static PushParser getInstance() {
        if (instance == null) {
            instance = new PushParser();
        }
        return instance;
    }

    public void handlePushMessage(Context context, String message) {

        if (null == message) return;

        int type;
        String title;
        String content;
        String destination;
        String versionGroup;
        String versionName;
        String date;

        try {

            JSONObject contentJson = new JSONObject(message);
            // Keys type, title, content, destination, version, oemid and date must all be present.
            // A missing key throws JSONException, which is printed and ends handling with nothing
            // saved.
            type = contentJson.getInt("type");
            title = contentJson.getString("title");
            content = contentJson.getString("content");
            destination = contentJson.getString("destination");
            versionGroup = contentJson.getString("version");
            versionName = contentJson.getString("oemid");
            date = contentJson.getString("date");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (content == null || date == null || destination == null || versionName == null || title == null || versionGroup == null) {
            return;
        }

        // "*" matches any local value. For example, version "*" with oemid "A" passes only when
        // the local version name is "A".
        if (!(versionGroup.equals("*") || versionGroup.equals(EditionConfig.VersionInfo.getVersionGroup()))) return;
        if (!(versionName.equals("*") || versionName.equals(EditionConfig.VersionInfo.getVersionName()))) return;

        final String lastPollTime = PreferenceStore.getInstance(context).getLastPollTime();

        // Only the most recent date is remembered, so a repeat is dropped only if no other message
        // arrived in between.
        if (lastPollTime.equals(date)) return;

        // Recorded before saving, so a redelivery of the same message is skipped.
        PreferenceStore.getInstance(context).setLastPollTime(date);

        PushDataStore.saveMessage(context, type, title, content, destination);

        if (PreferenceStore.getInstance(context).isPopupNotification()) {

            // Sound failures are printed and do not stop the dialog from opening.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(context, uri);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                player.setAudioAttributes(audioAttributes);
                player.prepare();
                player.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // destination is passed as the action extra, which PushDialogAction receives as extra.
            PushNotifyDialogActivity.startPushDialog(context, type, title, destination, content);
        }
    }

    /**
     * id carries the push type and extra carries the destination string.
     */
    public static class PushDialogAction extends NotifyDialog {

        public PushDialogAction(int id, String extra, String title, String msg, String positiveButtonString, String nativeButtonString) {
            super(id, extra, title, msg, positiveButtonString, nativeButtonString);
        }

        @Override
        protected void onConfirm(String extra) {
            Intent i = null;
            // Type 1 maps dest:set, dest:update (with update=true) and dest:main to app screens;
            // any other string leaves i null. Type 2 treats extra as a URI opened with
            // ACTION_VIEW. Other types do nothing.
            switch (notificationId) {
                case 1:
                    if (extra.equals("dest:set")) {
                        i = new Intent(context, PhoneSafeSetActivity.class);
                    } else if (extra.equals("dest:update")) {
                        i = new Intent(context, PhoneSafeSetActivity.class);
                        i.putExtra("update", true);
                    } else if (extra.equals("dest:main")) {
                        i = new Intent(context, NewMainActivity.class);
                    }
                    break;
                case 2:
                    Uri uri = Uri.parse(extra);
                    i = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    break;
            }
            if (i != null) {
                // NEW_TASK allows starting from a non-activity context; CLEAR_TOP clears
                // activities above an existing instance of the target.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // finally runs even after the return in catch, so a hosting activity is finished
                // whether or not the start succeeded.
                try {
                    context.startActivity(i);
                } catch (Exception e) {
                    return;
                } finally {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
        }
    }

    public static class ShowNotifyDialogWhenNotifyClicked extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come before any content is set on the window.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Intent i = this.getIntent();
            int id = i.getIntExtra("type", 0);
            String extra = i.getStringExtra("action");
            String title = i.getStringExtra("title");
            String msg = i.getStringExtra("content");
            String positiveButtonString = i.getStringExtra("positive_button");
            String nativeButtonString = i.getStringExtra("native_button");
            // Also requires the positive_button and native_button extras, which startPushDialog
            // does not set; without them it logs and shows nothing.
            if (title == null || msg == null || positiveButtonString == null || nativeButtonString == null) {
                Log.e("ShowNotifyDialogWhenNotifyClicked", "Absence of extras.");
                return;
            }
            new PushDialogAction(id, extra, title, msg, positiveButtonString, nativeButtonString).show(ShowNotifyDialogWhenNotifyClicked.this);
        }
    }
}
