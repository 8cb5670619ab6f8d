package jp.velberia.kmsplus.tapnow;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the payment terminal client of the payment app/service, which cannot be had.
 * The service is taken as present (status 0), but every check answers not verified / not paid
 * (1). Only a test's own call to setPaid may change that.
 */
public class PayVerifier {
    private static int result = 1;

    public PayVerifier(Context context) {
    }

    public static void setPaid(boolean paid) {
        result = paid ? 0 : 1;
    }

    public void init() {
    }

    public void start() {
    }

    public void release() {
    }

    /** 0 the payment app is there, 2 it is not installed. */
    public int getStatus() {
        return 0;
    }

    public int checkLogin() {
        return result;
    }

    public int verify() {
        return result;
    }

    public int pay() {
        return result;
    }

    public int getResultCode(Activity activity) {
        return result;
    }

    public void openLogin(Activity activity) {
    }
}
