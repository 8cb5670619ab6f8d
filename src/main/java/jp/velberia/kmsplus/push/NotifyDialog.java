/*
 * Shows a confirmation dialog for a push notification from a custom layout, with the title,
 * content and button labels given at construction. A subclass decides what confirming does through
 * onConfirm. Both buttons cancel the dialog, and every cancel finishes the host when the context
 * passed to show is an Activity.
 */
package jp.velberia.kmsplus.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public abstract class NotifyDialog {

    /**
     * A value of 0 is treated by show as a missing id.
     */
    protected int notificationId = 0;
    protected String destination = null;
    protected Context context = null;

    private AlertDialog dialog = null;

    private String title = null;
    private String content = null;
    private String positiveLabel = null;
    private String negativeLabel = null;

    public NotifyDialog(int notificationId, String destination,
            String title, String content, String positiveLabel, String negativeLabel){
    	this.notificationId = notificationId;
    	this.destination = destination;
        this.title = title;
        this.content = content;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
    }

    protected abstract void onConfirm(String destination);

    /**
     * Shows nothing and only logs an error when any text field or the destination is null, or when
     * the id is 0. The context is kept in a field so that the listeners can finish it later.
     */
    public void show(Context context) {
        if(title==null || content==null || positiveLabel==null || negativeLabel==null
        		|| destination==null || notificationId==0) {
        	Log.e("PushNotifyDialog", "Absence of params.");
        	return;
        }
        
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.push_notify_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        Button negativeBtn = (Button) dialogView.findViewById(R.id.push_notify_dialog_negative_button);
        negativeBtn.setText(negativeLabel);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The dialog field is set before show, so it is non-null by the time a button is
            	// tapped. cancel() also fires the cancel listener registered below.
            	dialog.cancel();
            	if (NotifyDialog.this.context instanceof Activity) {
    				((Activity) NotifyDialog.this.context).finish();
    			}
            }
        });
        
        Button positiveBtn = (Button) dialogView.findViewById(R.id.push_notify_dialog_positive_button);
        positiveBtn.setText(positiveLabel);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before cancel, so the subclass acts while the host Activity has
                // not yet been finished by the cancel listener.
                onConfirm(destination);
                dialog.cancel();
            }
        });

        TextView titleTxt = (TextView) dialogView.findViewById(R.id.push_notify_dialog_title);
        titleTxt.setText(title);
        TextView contentTxt = (TextView) dialogView.findViewById(R.id.push_notify_dialog_content);
        contentTxt.setText(content);

        builder.setView(dialogView);

        this.dialog = builder.create();
        // Touching outside the dialog does not dismiss it, but the back key still cancels it,
        // which reaches the listener below.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if (NotifyDialog.this.context instanceof Activity) {
    				((Activity) NotifyDialog.this.context).finish();
    			}
			}
        	
        });
        this.dialog.show();
    }
}
