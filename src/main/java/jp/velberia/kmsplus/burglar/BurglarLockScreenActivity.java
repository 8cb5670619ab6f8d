/*
 * Shows a full-screen lock activity and keeps it up until the app broadcasts "finishView". On
 * creation it marks the lock screen as shown in BurglarPrefs, sends PhoneSafeService an
 * "action_lock_screen" request, and registers a receiver for that broadcast. When the broadcast
 * arrives, the receiver clears the shown flag, refreshes stored SIM info if the launching intent
 * asked for it, and finishes. While the activity exists, the static instance field points to it. A
 * static handler clears tip text three seconds after it is shown.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.ScreenTracker;

@SuppressWarnings("deprecation")
public class BurglarLockScreenActivity extends Activity {

    /**
     * Set in onCreate and reset to null in onDestroy, so other code can reach the lock screen only
     * while it exists.
     */
    public static BurglarLockScreenActivity instance;

    private boolean enabled = true;

    private View contentView = null;

    private BurglarState task = null;
    private int retryCount = 0;

    /**
     * Shared by every instance; message what=1 carries the target activity in obj.
     */
    private static Handler handler = null;
    /**
     * Taken from the launching intent's "update_sim" extra; it decides whether closing the screen
     * also records the current SIM info.
     */
    private boolean updateSim = false;

    static {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 1:
                    // 清除提示
                    ((BurglarLockScreenActivity) msg.obj).showTip("");
                    break;
                default:
                    break;
                }
            }
        };

    }

    /**
     * The "action" extra tells PhoneSafeService to lock; startService delivers it whether or not
     * the service is already running.
     */
    private void startLockService() {
        Intent svc = new Intent(this, PhoneSafeService.class);
        svc.putExtra("action", "action_lock_screen");
        this.startService(svc);
    }

    /**
     * Non-empty text is shown and message 1 is queued, so the handler calls this again with ""
     * after 3000 ms, which hides the tip. Empty or null text hides it at once.
     */
    protected void showTip(String msg) {
        TextView tipField = (TextView) contentView.findViewById(R.id.burglar_lock_screen_tip);
        if (!TextUtils.isEmpty(msg)) {
            tipField.setVisibility(View.VISIBLE);
            tipField.setText(msg);
            handler.sendMessageDelayed(Message.obtain(handler, 1, this), 3000);
        } else {
            tipField.setText("");
            tipField.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Log.d("BurglarLockScreen", "onAttachedToWindow ");
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Log.d("BurglarLockScreen", "onCreate");
        this.updateSim = getIntent().getBooleanExtra("update_sim", false);

        // Stays true until the finishView receiver sets it back to false.
        BurglarPrefs.setLockScreenShown(getBaseContext(), true);

        startLockService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("finishView");
        // From API 33 a receiver for a custom action can declare whether it is exported;
        // RECEIVER_NOT_EXPORTED accepts "finishView" only from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }

    }

    @Override
    protected void onDestroy() {
        instance = null;
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
        Log.d("BurglarLockScreen", "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("BurglarLockScreen", "press button " + keyCode);
        // Returning true consumes Home, Back and Menu so these keys do not leave the lock screen;
        // all other keys get default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
            return true;
        case KeyEvent.KEYCODE_BACK:
            return true;
        case KeyEvent.KEYCODE_MENU:
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        ScreenTracker.getInstance().trackPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        ScreenTracker.getInstance().trackStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        ScreenTracker.getInstance().trackStop(this);
        super.onStop();
        Log.d("BurglarLockScreen", "onStop");
    }

    /**
     * The only path in this class that closes the screen: clear the shown flag, optionally update
     * SIM info, then finish.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("finishView")) {
                BurglarPrefs.setLockScreenShown(context, false);
                Log.d("BurglarLockScreen", "check lock screen: " + BurglarPrefs.isLockScreenShown(context));
                Log.d("BurglarLockScreen", "sim info: " + updateSim);
                if (updateSim) {
                    // 更新sim信息
                    Log.d("BurglarLockScreen", "update sim info");
                    BurglarSimChecker.updateSimInfo(getBaseContext());
                }

                finish();
            }
        }
    };

}
