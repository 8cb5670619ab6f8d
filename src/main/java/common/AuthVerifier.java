package common;

import android.content.Context;
import android.os.Handler;

import jp.velberia.kmsplus.AuthHelper;
import jp.velberia.kmsplus.PreferenceStore;

/**
 * Online check of the stored serial, as the protection service does it: on its own thread, then
 * handler gets 1 (valid), 2 (refused: the serial is dropped) or 3 (no answer, counted as valid).
 */
public class AuthVerifier {

    public static void verify(final Context context, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                int what = check(context);
                handler.sendEmptyMessage(what == 1 ? 1 : what >= 2 && what <= 8 ? 2 : 3);
            }
        }.start();
    }

    /**
     * Asks the licence server now and keeps its answer; returns the server's code (1 valid, 2 to
     * 8 refused, anything else no answer).
     */
    public static int check(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        int what = AuthHelper.authorize(context, store.getAuthCode());
        if (what == 1) {
            AuthHelper.saveAuthState(context, store.getAuthCode(), true);
        } else if (what >= 2 && what <= 8) {
            store.setAuthCodeState(false);
            store.setAuthCode("");
            AuthHelper.saveAuthState(context, store.getAuthCode(), false);
        }
        return what;
    }

    // ---- push ----

    /** The serial given at first start, checked as the serial entry screen does (1 = valid). */
    public static int verify(Context context, String code) {
        return AuthHelper.authorize(context, code);
    }

    /**
     * As the serial entry screen does, a refused code is not kept.
     */
    public static void saveResult(Context context, String code, boolean success, int result) {
        AuthHelper.saveAuthState(context, success ? code : "", success);
    }

    public static String getSavedSerial(Context context) {
        return PreferenceStore.getInstance(context).getAuthCode();
    }
}
