/*
 * Modal password prompt built from a caller-supplied layout, which must contain the header, edit,
 * enter and cancel views by these ids. Enter compares the trimmed input with
 * BurglarPrefs.getPassword. On a match, or when no password is stored, it sets the dismissed flag
 * and closes. Cancel and the back key close without setting the flag. Every close fires the
 * dismiss listener, so callers register setDismissCallback and read isDismissed inside it to tell
 * a correct entry from a cancel.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

public class PasswordDialog {
    interface DismissCallback {
        void onDismissed(PasswordDialog dialog);
    }

    private Toast toast = null;
    private AlertDialog dialog;
    private Context context;
    private View view;
    private boolean dismissed = false;

    public PasswordDialog(Activity activity, int resId) {
        // Preferences and toasts use the base context, while the AlertDialog builder gets the
        // activity itself, which a dialog window needs.
        context = activity.getBaseContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(resId, null);
        TextView titleView = (TextView) view.findViewById(R.id.layout_enter_password_dialog_headertext);
        titleView.setText(R.string.app_name);
        Button button = (Button) view.findViewById(R.id.layout_enter_password_dialog_enter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = BurglarPrefs.getPassword(context);
                EditText edit = (EditText) view.findViewById(R.id.layout_enter_password_dialog_passwordedit);
                String pwd = edit.getText().toString().trim();
                // An empty stored password accepts any input, including an empty one. The flag is
                // set before cancel, so it is already true when the dismiss listener runs.
                if (password.length() == 0 || password.equals(pwd)) {
                    dismissed = true;
                    dialog.cancel();
                } else {
                    // The toast is created on the first failed attempt and reused for later ones.
                    if (toast == null) {
                        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                    }

                    // Empty input shows its own message and leaves the field alone; a wrong
                    // password shows the invalid message and clears the field for another try.
                    if (pwd.length() == 0) {
                        toast.setText(R.string.input_password_empty);
                        toast.show();
                    } else if (!password.equals(pwd)) {
                        toast.setText(R.string.password_invalid);
                        toast.show();
                        edit.setText("");
                    }

                }

            }
        });

        button = (Button) view.findViewById(R.id.layout_enter_password_dialog_cencer);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        dialog = builder.create();
        // Only outside touches are blocked; the back key can still cancel, and it leaves dismissed
        // false.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces any earlier dismiss listener, so only the last callback registered is notified.
     */
    public void setDismissCallback(final DismissCallback callback) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismissed(PasswordDialog.this);
            }
        });
    }

    public boolean isDismissed() {
        return dismissed;
    }


    public void show() {
        dialog.show();
    }

}
