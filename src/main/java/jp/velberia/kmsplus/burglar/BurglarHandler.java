/*
 * Examines incoming SMS texts for '#'-separated remote commands and acts on them. handleMessage is
 * the entry point: it drops texts that have no sender or whose leading word is not in
 * CommandNames. When the feature is enabled, it parses code and password and dispatches Destroy,
 * Locate, Locking, Alarm or Cancellation, each in English or Japanese; failing that, it records
 * "Response" texts in BurglarSessionStore. The password and phone number are read once in the
 * constructor, so later preference changes need a new handler. Commands in the
 * "Burglar#code#password" form trigger a "Code#2" SMS reply to the sender.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;
import jp.velberia.kmsplus.anti.AntiUtils;

public class BurglarHandler {
    private Context context;
    private String password;
    private String phoneNumber;

    public BurglarHandler(Context context) {
        this.context = context;
        password = BurglarPrefs.getPassword(context);
        phoneNumber = BurglarPrefs.getPhoneNumber(context);
    }

    /**
     * Builds the reply text "code#respCode"; for example, "Alarm" and 2 give "Alarm#2".
     */
    private void sendResponse(Context context, String phonenumber, String code, int respCode) {
        AntiUtils.sendSms(context, phonenumber, code + "#" + String.valueOf(respCode), "Response");
    }

    /**
     * The sender number is normalised with AntiUtils.formatNumber before being compared
     * case-insensitively with the number stored at construction.
     */
    private boolean matchesPhoneNumber(String phonenumber) {
        String number = AntiUtils.formatNumber(phonenumber);
        return phoneNumber.equalsIgnoreCase(number);
    }

    /**
     * Both the code and the password compare case-insensitively against the stored password. With
     * a wrong password every named command fails, and control falls through to the cancel check.
     */
    private boolean matchesCommand(String code, String password, String command) {
        return code.equalsIgnoreCase(command) && this.password.equalsIgnoreCase(password);
    }

    /**
     * Output holder for parseCommand; fromBurglar is true only for the three-part "Burglar#..."
     * form.
     */
    class ParsedCommand {
        String code;
        String password;
        boolean fromBurglar;
    }

    /**
     * Accepts exactly two shapes. "Locate#1234" gives code Locate, password 1234 and fromBurglar
     * false; "Burglar#Locate#1234" gives the same with fromBurglar true. Three parts with another
     * first word, or four or more parts, return false. String.split drops trailing empty strings,
     * so "Locate#" yields one part and is rejected.
     */
    private boolean parseCommand(String content, ParsedCommand out) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        String data[] = content.split("#");
        if (data == null) {
            return false;
        }

        if (data.length == 3) {
            if (data[0].equalsIgnoreCase("Burglar")) {
                out.code = data[1];
                out.password = data[2];
                out.fromBurglar = true;
                return true;
            }
        } else if (data.length == 2) {
            out.code = data[0];
            out.password = data[1];
            out.fromBurglar = false;
            return true;
        }

        return false;
    }

    // Only looks for the first '#' near the start of the message, then checks the leading word
    private boolean isKnownCommand(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        int location;
        // A text longer than 10 characters must have its '#' in the first 10 characters, or in the
        // first 13 when the text exceeds 13. For example, "Cancellation#1234" misses in 10 and
        // finds '#' at index 12. A text of 11 to 13 characters with no '#' in its first 10 is
        // rejected.
        if (content.length() > 10) {
            String limited = content.substring(0, 10);
            location = limited.indexOf("#");
            if (content.length() > 13 && location == -1) {
                limited = content.substring(0, 13);
                location = limited.indexOf("#");
            }
        } else {
            location = content.indexOf("#");
        }

        // A leading '#' would give an empty command word, so it is treated as unknown.
        if (-1 == location || location == 0) {
            return false;
        }

        // For the three-part form, the word tested here is "Burglar", so such texts pass only if
        // that word is in one of the code lists.
        String command = content.substring(0, location);
        for (String code : CommandNames.primaryCodes) {
            if (command.equalsIgnoreCase(code)) {
                return true;
            }
        }

        for (String code : CommandNames.secondaryCodes) {
            if (command.equalsIgnoreCase(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever one of the four named commands matched, even if its action was skipped
     * (overlay not allowed, location saving off, sender mismatch). In that case the caller does
     * not go on to response handling.
     */
    private boolean handleCommand(String content, String phonenumber) {
        ParsedCommand command = new ParsedCommand();
        if (!parseCommand(content, command)) {
            return false;
        }

        String code = command.code;
        String sCommand = command.password;
        boolean fromBurglar = command.fromBurglar;
        Log.d("BurglarHandler", String.format("code %s", code));

        // Checks run in the order Destroy, Locate, Locking, Alarm, then Cancellation, with the
        // English and Japanese word accepted for each.
        if (!matchesCommand(code, sCommand, "Destroy") && !matchesCommand(code, sCommand, "削除")) {
            if (!matchesCommand(code, sCommand, "Locate") && !matchesCommand(code, sCommand, "位置")) {
                if (!matchesCommand(code, sCommand, "Locking") && !matchesCommand(code, sCommand, "ロック")) {
                    if (!matchesCommand(code, sCommand, "Alarm") && !matchesCommand(code, sCommand, "アラーム")) {
                        if (isCancelCommand(code, phonenumber, sCommand)) {
                            Log.d("BurglarHandler", "recevie unlock code");
                            Intent intent = new Intent("finishView");
                            context.sendBroadcast(intent);
                            return true;
                        }

                        Log.d("BurglarHandler", "recevie nothing");
                        return false;
                    }

                    Log.d("BurglarHandler", "recevie alarm code");
                    // The alarm starts the lock screen and signals the alarm only when overlays
                    // may be drawn. Otherwise nothing happens and no reply is sent.
                    if (AppUtils.canDrawOverlays(context)) {
                        Intent intent = new Intent(context, BurglarLockScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        AntiBroadcastReceiver.sendBurglarAlarm(context, true);
                        if (fromBurglar) {
                            sendResponse(context, phonenumber, "Alarm", 2);
                        }
                    }
                    return true;
                }

                Log.d("BurglarHandler", "recevie screen lock code");
                // Locking likewise depends on overlay permission; only the lock screen is started,
                // with no alarm broadcast.
                if (AppUtils.canDrawOverlays(context)) {
                    Intent intent = new Intent(context, BurglarLockScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    if (fromBurglar) {
                        sendResponse(context, phonenumber, "Locking", 2);
                    }
                }

                return true;
            }

            Log.d("BurglarHandler", "receive locate code");
            PreferenceStore prefStore = PreferenceStore.getInstance(context);
            // Locate runs only when last-location saving is on. LocateTask, with sendSms set to
            // true, texts the position to the sender and, for the Burglar form, also sends a
            // "Locate#2#lat#lng" reply.
            if (prefStore.shouldSaveLastLocation()) {
                LocateTask task = new LocateTask(context, true, phonenumber, fromBurglar);
                task.execute(new Void[0]);
            }

            return true;
        }

        Log.d("BurglarHandler", "recevie destory code");
        // Destroy is the only named command that also requires the sender to match the stored
        // phone number before DeletePhoneDataTask wipes data.
        if (matchesPhoneNumber(phonenumber)) {
            (new DeletePhoneDataTask(context)).execute(new Void[0]);
            if (fromBurglar) {
                sendResponse(context, phonenumber, "Destroy", 2);
            }
        }

        return true;
    }

    /**
     * Cancellation compares against the separate burglar password read fresh from BurglarPrefs,
     * not the handler's stored password. It also requires the sender number to match. Success
     * broadcasts the "finishView" action.
     */
    private boolean isCancelCommand(String code, String phonenumber, String password) {
        String pwd = BurglarPrefs.getBurglarPassword(context);
        return (code.equalsIgnoreCase("Cancellation") || code.equalsIgnoreCase("解除")) &&
                matchesPhoneNumber(phonenumber) && password.equalsIgnoreCase(pwd);
    }

    /**
     * A text whose word before the first '#' is "Response" (any case) is stored whole, with its
     * sender, in the session store.
     */
    private boolean handleResponse(String content, String phonenumber) {
        int location = content.indexOf("#");
        if (-1 == location) {
            return false;
        }

        String command = content.substring(0, location);
        if (command.equalsIgnoreCase("Response")) {
            Log.d("SMSBroadcastReceiver", content);
            BurglarSessionStore.getInstance().recordSession(phonenumber, content);
            return true;
        }

        return false;
    }

    /**
     * The emptiness guard uses freshly read preferences, but the SMS goes to the number captured
     * in the constructor. The burglar password is inserted into a string resource.
     */
    public void sendPasswordReminder() {
        String phoneNumber = BurglarPrefs.getPhoneNumber(context);
        String password = BurglarPrefs.getBurglarPassword(context);
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(phoneNumber)) {
            AntiUtils.sendSms(context, this.phoneNumber, context.getString(R.string.burglar_password_oem12, password), "");
        }
    }

    /**
     * A null or empty sender number rejects the text before any parsing.
     */
    public boolean handleMessage(String content, String phonenumber) {
        if (TextUtils.isEmpty(phonenumber)) {
            return false;
        }

        if (!isKnownCommand(content)) {
            Log.d("BurglarHandler", "filter");
            return false;
        }

        // When the feature is disabled, commands are ignored, but response texts are still
        // recorded.
        if (BurglarPrefs.isBurglarEnabled(context)) {
            if (handleCommand(content, phonenumber)) {
                return true;
            }
        }

        if (handleResponse(content, phonenumber)) {
            return true;
        }

        return false;
    }

}
