/*
 * Wraps a modal AlertDialog around a custom layout with a title, left-aligned content text, and
 * two buttons labelled with the back and enter strings. The negative button always cancels. The
 * caller supplies the positive action through setPositiveListener and must close the dialog itself
 * with dismiss, since nothing here dismisses on a positive click. The setters change the views
 * directly and work before or after show.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public class StartDialog {
    private View rootView;
    private AlertDialog dialog;
    private TextView titleView;
    private Button negativeButton;
    private Button positiveButton;
    private Activity activity;
    private TextView contentView;

    public StartDialog(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.show_oem12_start_dialog, null);
        titleView = (TextView) rootView.findViewById(R.id.push_notify_dialog_title);
        contentView = (TextView) rootView.findViewById(R.id.push_notify_dialog_content);
        contentView.setGravity(Gravity.LEFT);
        
        negativeButton = (Button) rootView.findViewById(R.id.push_notify_dialog_negative_button);
        positiveButton = (Button) rootView.findViewById(R.id.push_notify_dialog_positive_button);
        // Created without a view; the layout is attached in show.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(false);
        negativeButton.setText(activity.getString(R.string.back));
        positiveButton.setText(activity.getString(R.string.enter));
        
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    public void show() {
        dialog.show();
        // Called after show so the custom layout replaces the content AlertDialog installs when it
        // is first shown.
        dialog.setContentView(rootView);
    }

    /**
     * Until this is called, the positive button has no listener and does nothing.
     */
    public void setPositiveListener(View.OnClickListener onClickListener) {
        positiveButton.setOnClickListener(onClickListener);
    }

    public void setTitle(String string) {
        titleView.setText(string);
    }

    public void setNegativeVisible(boolean visible) {
        // GONE also removes the button's space, so only the positive button remains in the layout.
        negativeButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    
    public void dismiss() {
        dialog.dismiss();
    }
    
    public void setContent(String content){
        contentView.setText(content);
    }
}
