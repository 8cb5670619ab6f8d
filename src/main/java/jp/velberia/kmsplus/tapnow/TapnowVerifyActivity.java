/*
 * Checks payment status, then either opens the main screen or asks the user to buy. On the first
 * window focus a background thread calls verifier.verify(). A result of 0 records success in prefs
 * and starts NewMainActivity; any other result clears hasVerify and posts message 1, which shows
 * BuyDialog. OK in that dialog runs verifier.pay() on another thread and posts 2, 3 or 4 back for
 * a toast. Each result the handler acts on ends in finish(), and so does cancel. onDestroy
 * dismisses the dialog, interrupts the verify thread and releases the verifier.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.NewMainActivity;

public class TapnowVerifyActivity extends Activity {
    Context context;
    Handler handler;
    PrefsHelper prefs;
    BuyDialog buyDialog;
    PayVerifier verifier;
    /**
     * This flag makes the verify thread start only once, since calling start on the same Thread
     * twice throws IllegalThreadStateException.
     */
    boolean started;
    Thread verifyThread;

    private void init() {
        context = this;
        verifier = new PayVerifier(context);
        verifier.init();
        prefs = PrefsHelper.getInstance(context);
        started = false;

        // The handler is built in onCreate on the main thread, so dialogs and toasts can be shown
        // here. Message 1 shows the buy dialog, 2 means success, 3 is a generic failure and 4 is
        // the 403 failure.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showBuyDialog();
                        break;
                    case 2:
                        showSuccess();
                        break;
                    case 3:
                        showFailure(0);
                        break;
                    case 4:
                        showFailure(403);

                }
                return false;
            }
        });

        verifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runVerify();
            }
        });
    }

    private void showFailure(int iCode) {
        String info = context.getString(R.string.oem4_tapnow_pay_fail);
        // Only code 403 switches to the invalid-credit-card text; any other code keeps the generic
        // payment-failure text.
        if (iCode == 403)
            info = context.getString(R.string.oem4_tapnow_creditcard_invalid);
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        prefs.putBoolean("hasVerify", false);
        finish();
    }

    /**
     * Runs on verifyThread, so it does not build the dialog itself; it asks the UI thread for it
     * through handler message 1.
     */
    private void runVerify() {
        int iCode = verifier.verify();
        Log.i("tqtest", "verify code:" + iCode);
        if (iCode == 0) {
            markVerified();
            finish();
        } else {
            prefs.putBoolean("hasVerify", false);
            try {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Log.i("tqtest", "pop win exception:" + e.toString());
            }
        }
    }

    /**
     * Stores the success flag and the current time in milliseconds under lastverifyTime, then
     * opens NewMainActivity through the application context.
     */
    private void markVerified() {
        prefs.putBoolean("hasVerify", true);
        long lCur = System.currentTimeMillis();
        prefs.putLong("lastverifyTime", lCur);

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), NewMainActivity.class);
        startActivity(intent);
    }

    private void showBuyDialog() {
        View.OnClickListener runListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int iCode = verifier.pay();
                        Message msg = Message.obtain();
                        // Maps the pay result to a handler code: 0 gives 2, 403 gives 4, and any
                        // other value, such as -1 or 500, gives 3.
                        msg.what = (iCode == 0) ? 2 : (iCode == 403) ? 4 : 3;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        buyDialog = new BuyDialog(context, runListener, cancelListener);
        buyDialog.show();
    }

    private void showSuccess() {
        String info = context.getString(R.string.oem4_tapnow_pay_success);
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        markVerified();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        Log.i("tqtest", "TapnowVerifyActivity");
        init();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (buyDialog != null) {
            buyDialog.dismiss();
        }
        if (verifyThread != null) {
            verifyThread.interrupt();
            verifyThread = null;
        }

        if (verifier != null) {
            verifier.release();
        }
    }

    /**
     * Verification waits for the first window focus instead of running in onCreate, so the startup
     * layout is already visible. Focus that is later lost and regained does not start it again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!started) {
                started = true;
                verifyThread.start();
            }
        }
    }
}
