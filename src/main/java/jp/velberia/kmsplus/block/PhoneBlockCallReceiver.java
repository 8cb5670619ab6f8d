/*
 * Decides whether to end an incoming call when the phone starts ringing. On a ringing PHONE_STATE
 * broadcast, onReceive stores the number in static fields and starts a BlockCheckThread that calls
 * BlockChecker2.shouldBlockCall. It then waits up to one second on that thread's monitor. If the
 * check returned true and BlockSettings reports blocking enabled, it calls AntiUtils.endCall. The
 * off-hook and idle states only write a log line, and only after a ringing state has been seen.
 */
package jp.velberia.kmsplus.block;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.anti.AntiUtils;

/**
 * On a PHONE_STATE broadcast that is ringing, runs the BlockChecker2 check with a one-second
 * limit. It ends the call through the platform when the check returns true and blocking is enabled.
 */
public class PhoneBlockCallReceiver extends BroadcastReceiver {

    /**
     * Static because each broadcast may reach a new receiver instance; the off-hook log reads the
     * number stored by the earlier ringing broadcast.
     */
    private static String incomingNumber;

    /**
     * Set on ringing and not cleared here; it gates the off-hook and idle logs so they only appear
     * after a call has rung.
     */
    private static boolean ringing = false;

    private static String logTag = "PhoneBlockCallReceiver";

    /**
     * Runs the block check away from onReceive so the receiver can limit its wait; the result
     * comes back through allowed and this thread object's monitor.
     */
    class BlockCheckThread extends Thread {

        private Context context;

        private String number;

        /**
         * True when BlockChecker2 says the call should be blocked, whatever the name says; stays
         * false if the check has not returned when it is read.
         */
        private boolean allowed = false;

        private boolean finished = false;

        public BlockCheckThread(Context context, String incomingNumber) {
            this.context = context;
            number = incomingNumber;
        }

        protected synchronized void signal() {
            notifyAll();
        }

        /**
         * Waits on this thread object until signal() or the timeout, unless the worker is already
         * finished, then returns allowed as it stands. A timed-out check therefore reads as false:
         * with a check taking 3 s, awaitResult(1000) returns false after about 1 s.
         */
        public boolean awaitResult(long timeout) {
            if (!finished) {
                waitMillis(timeout);
            }
            return allowed;
        }

        /**
         * Synchronized because Object.wait needs the monitor held; an interrupt only ends the wait
         * early.
         */
        protected synchronized void waitMillis(long timeout) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // allowed is written before signal() so a woken waiter reads the check's result.
            allowed = BlockChecker2.shouldBlockCall(context, number);
            signal();
            finished = true;
            super.run();
        }
    }

    private TelecomManager telephony;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.debug2(logTag, "oncreate start PhoneBlockCallReceiver jdoe xxxxxx "+intent.getAction());

        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            final TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The call state comes from TelephonyManager, not from the intent's state extra.
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    ringing = true;
                    // Can be null if the broadcast carries no number; it is passed on to the check
                    // unchanged.
                    incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Log.i(logTag, "RINGING :" + incomingNumber);

                    BlockCheckThread checkThread = new BlockCheckThread(context, incomingNumber);
                    checkThread.start();

                    // wait at most one second for the check result
                    boolean allow = checkThread.awaitResult(1000);
                    // Read after the wait, so the check always runs; the call is ended only when
                    // both the check result and this setting are true.
                    boolean enabled = BlockSettings.getInstance(context).isBlockEnabled();
                    Log.i(logTag, "jdoe :" + allow + enabled);
                    if (allow && enabled) {

                        // end the call through the platform
                        if (this.telephony == null) {
                            this.telephony = (TelecomManager) context
                                    .getSystemService(Context.TELECOM_SERVICE);
                        }
                        // The cached TelecomManager only gates the call; AntiUtils.endCall does
                        // the work, and any exception it throws is printed and swallowed so
                        // onReceive still returns.
                        if (this.telephony != null) {
                            try {
                                AntiUtils.endCall(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (ringing) {
                        Log.i(logTag, "incoming ACCEPT :" + incomingNumber);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (ringing) {
                        Log.i(logTag, "incoming IDLE");
                    }
                    break;
            }
        }

    }

}
