/*
 * Detects a changed SIM by comparing the current line number and IMSI with the values
 * updateSimInfo saved in BurglarPrefs. checkSimChange compares phone numbers when both the current
 * and saved ones exist, falls back to the IMSI otherwise, and returns when neither pair is
 * complete. On a change, it can text the notify number and open the lock screen, each gated by its
 * own pref. Both public checks need READ_PHONE_STATE and return quietly without it.
 */
package jp.velberia.kmsplus.burglar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.anti.AntiUtils;

public class BurglarSimChecker {

    /**
     * From API 29 the IMSI is kept from ordinary apps (SecurityException); it is then taken as
     * unreadable, and the line number alone is compared.
     */
    private static String readImsi(TelephonyManager telephonyManager) {
        try {
            return telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            Log.d("BurglarChangeSimNotify", "imsi is not readable");
            return null;
        }
    }

    /**
     * Only SIM_STATE_READY gives true; any other state, or a missing TelephonyManager, gives
     * false.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return false;
        }
        if (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
            return true;
        } else {
            return false;
        }
    }

	public static void checkSimChange(Context context) {
        String TAG = "BurglarChangeSimNotify";

        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "read phone state is denied");
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return;
        }

        String phoneNum = telephonyManager.getLine1Number();
        String imsi = readImsi(telephonyManager);

        LogHelper.initLogger();
        LogHelper.debug2(TAG, "phonenum:" + phoneNum);
        LogHelper.debug2(TAG, "imsi:" + imsi);

        // When neither a number nor an IMSI can be read and the SIM lock is on, the lock screen
        // opens at once, without "update_sim". When the lock is off, the method goes on and
        // returns at the final else, because no pair is complete.
        if (((phoneNum == null) || (TextUtils.isEmpty(phoneNum))) && ((imsi == null) || (TextUtils.isEmpty(imsi)))
            && BurglarPrefs.isSimLockEnabled(context)) {

            Log.d(TAG, "no phone number and no imsi exit");
            Toast.makeText(context, R.string.check_sim_state, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, BurglarLockScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        if ((!TextUtils.isEmpty(phoneNum))) {
            Log.d(TAG, "current phonenum: " + phoneNum);
        }
        String oldPhoneNum = BurglarPrefs.getSavedPhoneNumber(context);
        String oldImsi = BurglarPrefs.getSavedImsi(context);
        LogHelper.debug2(TAG, "oldphonenum:" + oldPhoneNum);
        LogHelper.debug2(TAG, "oldimsi:" + oldImsi);

        boolean flag = false;

        // The phone number takes priority: when both numbers exist, the IMSI is not compared, so
        // an unchanged number with a new IMSI flags nothing.
        if ((!TextUtils.isEmpty(phoneNum)) && (!TextUtils.isEmpty(oldPhoneNum))) {
            LogHelper.debug2(TAG, "phone number is not null");
            if (!phoneNum.equals(oldPhoneNum)) {
                LogHelper.debug2(TAG, "current phone number is same with the old one");
                flag = true;
            }

        } else if ((!TextUtils.isEmpty(imsi)) && (!TextUtils.isEmpty(oldImsi))) {
            Log.d(TAG, "imsi is not null");
            if (!imsi.equals(oldImsi)) {
                Log.d(TAG, "current imsi is same with the old one");
                flag = true;
            }
        } else {
            Log.d(TAG, "return");
            return;
        }

        if (flag) {
            LogHelper.debug2(TAG, "lock flag is true");
            if (BurglarPrefs.isSimNotifyEnabled(context)) {
                LogHelper.debug2(TAG, "send message as sim card has been changed");
                String rawMsg = context.getString(R.string.notify_phone_buglar);
                // The saved old number fills the message's format placeholder.
                String msg = String.format(rawMsg, oldPhoneNum);
                AntiUtils.sendSms(context, BurglarPrefs.getNotifyNumber(context), msg, "");
            }
            if (BurglarPrefs.isSimLockEnabled(context)) {
                Log.d(TAG, "lock screen");
                Intent intent = new Intent(context, BurglarLockScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // "update_sim" marks this launch as a detected change, unlike the no-SIM launch
                // above.
                intent.putExtra("update_sim", true);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Saves the current number and IMSI as the baseline for checkSimChange, writing "" for a
     * missing value. A "" baseline counts as empty there, so that pair is skipped in the next
     * comparison.
     */
    public static void updateSimInfo(Context context) {
        String TAG = "BurglarChangeSimNotify";
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "read phone state is denied");
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return;
        }
        String phoneNum = telephonyManager.getLine1Number();
        if (TextUtils.isEmpty(phoneNum)) {
            phoneNum = "";
        } else {
            Log.d(TAG, String.format("phonenum=%s", phoneNum));
        }
        BurglarPrefs.savePhoneNumber(context, phoneNum);
        String imsi = readImsi(telephonyManager);
        if (TextUtils.isEmpty(imsi)) {
            imsi = "";
        } else {
            Log.d(TAG, String.format("imsi=%s", imsi));
        }
        BurglarPrefs.saveImsi(context, imsi);
    }
}
