/*
 * Reacts to phone call-state changes. When blocking is enabled and a call rings from a non-empty
 * number, it runs BlockChecker2.shouldBlockCall on a worker thread and waits at most one second
 * for the answer. If the call is to be blocked, it ends the call through AntiUtils.endCall and
 * returns true so the caller can treat the event as handled. Idle and off-hook states are only
 * logged.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.core.CallStateListener;

public class PhoneBlockCallListener implements CallStateListener {
    private Context context;
    private TelecomManager telephony;

    public PhoneBlockCallListener(Context context) {
        this.context = context;
    }

    /**
     * Fetches the TelecomManager once and caches it. If this fails, telephony stays null: the call
     * is not ended, but it is still reported as handled.
     */
    private void initTelephony(Context context) {
        if (telephony != null) {
            return;
        }

        try {
            telephony = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If the worker has not finished within 1000 ms, the current value of blocked is returned,
     * which is false unless run has already set it, so a slow decision lets the call through.
     */
    private boolean isCallBlocked(Context context, String phoneNumber) {
        CallBlockWaiter waiter = new CallBlockWaiter(context, phoneNumber);
        waiter.start();
        return waiter.waitForResult(1000L);
    }

    /**
     * The worker waits and notifies on its own thread object, and the finished and blocked fields
     * carry its result to the waiting caller.
     */
    class CallBlockWaiter extends Thread {
        private Context context;
        private String number;
        private boolean finished = false;
        private boolean blocked = false;

        public CallBlockWaiter(Context context, String phoneNumber) {
            super();
            this.context = context;
            this.number = phoneNumber;
        }

        protected synchronized void wakeUp() {
            notifyAll();
        }

        public boolean waitForResult(long timeout) {
            // When the worker has already finished, the result is returned without waiting.
            if (!this.finished) {
                this.await(timeout);
            }
            return this.blocked;
        }

        protected synchronized void await(long timeout) {
            try {
                this.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            blocked = BlockChecker2.shouldBlockCall(context, number);
            this.wakeUp();
            finished = true;
            super.run();
        }
    }

    @Override
    public boolean handleCallState(int state, String incomingNumber) {
        Log.e("TeleListener", "state " + state + ", incomingNumber " + incomingNumber);
        boolean isEnabled = BlockSettings.getInstance(context).isBlockingEnabled();
        if (!isEnabled) {
            return false;
        }

        boolean handled = false;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.e("TeleListener", "CALL_STATE_IDLE");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.e("TeleListener", "CALL_STATE_OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.e("TeleListener", "CALL_STATE_RINGING");
                if (TextUtils.isEmpty(incomingNumber)) {
                    return false;
                }
                // The ring time is stored as 3000 ms before now; at 10000 ms it stores 7000.
                long ringingTime = System.currentTimeMillis() - 3 * 1000;
                BlockListLoader.getInstance(context).setRingingTime(ringingTime);
                if (isCallBlocked(context, incomingNumber)) {
                    Log.d("TeleListener", "blocked " + incomingNumber);

                    initTelephony(context);
                    // The cached TelecomManager only decides whether to try ending the call;
                    // endCall itself receives the context.
                    if (this.telephony != null) {
                        try {
                            AntiUtils.endCall(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A call is reported as handled once the decision says to block, even if
                    // ending it threw.
                    handled = true;
                }

                break;
        }

        return handled;
    }
}
