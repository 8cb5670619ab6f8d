/*
 * Runs when a scheduled broadcast arrives and, only while BlockService reports the VPN as running,
 * checks the stored authorization. A local expiry check is used when the online check can be
 * bypassed. Otherwise AuthVerifier is asked and its reply arrives as a Handler message. An expired
 * or failed result makes the receiver call BlockService.stopAndRestart.
 */
package jp.velberia.kmsplus.dnsProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import common.AuthVerifier;
import common.Settings;

import jp.velberia.kmsplus.vpn.BlockService;

public class DNSCheckScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("DNSCheckSchedule", "onReceive broadcast");
        // vpn不在动作，停止检测
        if (!BlockService.isVpnRunning()) {
            return;
        }

        String action = intent.getAction();

        // Only this action string is handled; any other action falls through and does nothing.
        if (action.equals("jp.velberia.kmsplus.dnsproxy.schedule_on")) {
            Settings info = Settings.getInstance(context);
            String code = info.getAuthCode();
            Log.d("DNSCheckSchedule", String.format("DNSCheckScheduleReceiver: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s", code, info.checkNeedOnlineAuth(), info.checkOnlineAuthState()));

            // Because && binds tighter than ||, this reads: skipped, or no code, or (no online
            // auth needed and the saved online state passes). Any of these uses the local expiry
            // check instead of a network call.
            if (info.isOnlineAuthSkipped() || TextUtils.isEmpty(code) || !info.checkNeedOnlineAuth() && info.checkOnlineAuthState()) {
                if (info.isAuthExpired()) {
                    BlockService.stopAndRestart(context);
                    return;
                } else {
                    Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 4. auth verify success");
                    return;
                }
            }

            // The no-argument Handler binds to the calling thread's Looper, so the reply runs on
            // the receiver's thread. Only what == 2 triggers a restart; 1 and 3 only log, and any
            // other value is ignored.
            AuthVerifier.verify(context, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 1 and 3. auth verify success");
                            break;

                        case 2:
                            Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 2. auth verify failed");
                            BlockService.stopAndRestart(context);
                            break;

                        case 3:
                            Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 1 and 3. auth verify success");
                            break;
                    }
                }
            });
        }
    }
}
