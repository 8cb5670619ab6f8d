package jp.velberia.kmsplus.burglar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;

/**
 * The lock drawn over every screen while the phone is locked. The unlock password or the
 * cancel command ("finishView") removes it, together with BurglarLockScreenActivity.
 */
public class LockScreenView {
    private Context context;
    private WindowManager windowManager;
    private View view;

    public LockScreenView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        if (!AppUtils.canDrawOverlays(context)) {
            return;
        }
        view = LayoutInflater.from(context).inflate(R.layout.layout_burglar_lock_screen, null);
        view.findViewById(R.id.burglar_lock_screen_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = (EditText) view.findViewById(R.id.burglar_lock_screen_password);
                String password = edit.getText().toString().trim();
                if (password.length() > 0 && password.equals(BurglarPrefs.getUnlockPassword(context))) {
                    context.sendBroadcast(new Intent("finishView").setPackage(context.getPackageName()));
                } else {
                    edit.setText("");
                    TextView tip = (TextView) view.findViewById(R.id.burglar_lock_screen_tip);
                    tip.setText(R.string.password_invalid);
                    tip.setVisibility(View.VISIBLE);
                }
            }
        });

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.OPAQUE);
        windowManager.addView(view, params);

        IntentFilter filter = new IntentFilter("finishView");
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(finishReceiver, filter);
        }
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            context.unregisterReceiver(this);
            windowManager.removeView(view);
        }
    };
}
