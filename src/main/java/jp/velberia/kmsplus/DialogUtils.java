/*
 * Builds and shows the app's dialogs. createProgressDialog returns an unshown, non-cancelable
 * progress dialog: a spinner ProgressDialog below API 26, where that class is deprecated, and
 * otherwise an AlertDialog around a custom text-and-spinner layout. The tip dialogs inflate one
 * shared layout and fill in the title and content only when given. Each button is tagged with the
 * created dialog so its click handler can dismiss it, and the int overloads resolve the content
 * string and delegate.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public class DialogUtils {

    /**
     * The caller shows and dismisses the dialog. Back cannot cancel it, so the single button,
     * wired to listener, is the way out. That button is the negative one on the old path and the
     * positive one on the new path, which matters if listener checks which button was pressed.
     */
    public static Dialog createProgressDialog(Activity context, int resStringId, DialogInterface.OnClickListener listener) {

        if (Build.VERSION.SDK_INT < 26) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(resStringId));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancer), listener);
            return progressDialog;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.layout_text_progressbar_circle, null);
            TextView textView = (TextView) view.findViewById(R.id.layout_text_progressbar_text);
            textView.setText(resStringId);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.cancer, listener);
            return builder.create();
        }
    }


    /**
     * A content id of 0 means no content. It becomes an empty string, and the String overload then
     * leaves the content view unset.
     */
    public static void showTipDialog(Activity context, int iconId, int titleId, int contentId, View.OnClickListener listener) {
        String contentStr = (contentId != 0) ? context.getString(contentId) : "";
        showTipDialog(context, iconId, titleId, contentStr, listener);
    }

    public static void showTipDialog(Activity context, int iconId, int titleId, String content, View.OnClickListener listener) {

        View view = context.getLayoutInflater().inflate(R.layout.layout_tip_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (titleId != 0) {
            TextView mTitle = (TextView) view.findViewById(R.id.title);
            mTitle.setText(titleId);
        }
        if (!TextUtils.isEmpty(content)) {
            TextView mContent = (TextView) view.findViewById(R.id.content);
            mContent.setText(content);
        }
        Button mNegativeBtn = (Button) view.findViewById(R.id.nagetive_button);
        // When these listeners are built the dialog does not exist yet, since it is created from
        // this view later. So each button reads the dialog from its tag.
        mNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).dismiss();
            }
        });

        Button mPositiveBtn = (Button) view.findViewById(R.id.positive_button);
        // listener runs before the dialog closes, so it can still read the dialog's views.
        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                ((AlertDialog) v.getTag()).dismiss();
            }
        });

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The tags are set after create and before show, so no click can find a missing tag.
        mNegativeBtn.setTag(dialog);
        mPositiveBtn.setTag(dialog);
        dialog.show();
    }

    /**
     * Icon and title are optional, and an id of 0 skips each one. listener receives the index of
     * the tapped item, and tapping an item closes the dialog.
     */
    public static void showItemsDialog(Activity activity, int iconId, int titleId, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setItems(items, listener);
        builder.create().show();
    }


    public static void showTipDialogWithoutCancel(Activity context, int iconId, int titleId, int contentId, View.OnClickListener listener) {

        String contentStr = (contentId != 0) ? context.getString(contentId) : "";
        showTipDialogWithoutCancel(context, iconId, titleId, contentStr, listener);
    }

    public static void showTipDialogWithoutCancel(Activity context, int iconId, int titleId, String content, View.OnClickListener listener) {

        View view = context.getLayoutInflater().inflate(R.layout.layout_tip_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (titleId != 0) {
            TextView mTitle = (TextView) view.findViewById(R.id.title);
            mTitle.setText(titleId);
        }
        if (!TextUtils.isEmpty(content)) {
            TextView mContent = (TextView) view.findViewById(R.id.content);
            mContent.setText(content);
        }
        Button mNegativeBtn = (Button) view.findViewById(R.id.nagetive_button);
        // The negative button is hidden, leaving the positive button as the only in-dialog way to
        // close. Back and outside touches can still dismiss the dialog, since the builder stays
        // cancelable.
        mNegativeBtn.setVisibility(View.GONE);

        Button mPositiveBtn = (Button) view.findViewById(R.id.positive_button);
        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                ((AlertDialog) v.getTag()).dismiss();
            }
        });

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        mNegativeBtn.setTag(dialog);
        mPositiveBtn.setTag(dialog);
        dialog.show();
    }
}
