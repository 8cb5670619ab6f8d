package u2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * A warning shown over whatever app is in front (from a service), with an OK button.
 */
public class WarningDialog {
    private final Context context;

    public WarningDialog(Context context) {
        this.context = context;
    }

    public void show(String message) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.enter, null)
                .create();
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
}
