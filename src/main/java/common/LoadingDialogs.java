package common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog with a message, shown while work runs.
 */
public class LoadingDialogs {

    public static Dialog show(Context context, String message, boolean cancelable, boolean indeterminate) {
        return ProgressDialog.show(context, null, message, indeterminate, cancelable);
    }

    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
