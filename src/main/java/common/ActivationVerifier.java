package common;

import android.content.Context;

import jp.velberia.kmsplus.AuthHelper;
import jp.velberia.kmsplus.PreferenceStore;

/**
 * Other-version serial check: the program's licence check (AuthHelper) under the names its
 * callers use. Result codes are AuthHelper's (1 = valid).
 */
public class ActivationVerifier {
    // ---- push ----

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
