/*
 * Shows a modal purchase prompt from a fixed layout and wires listeners supplied by the caller to
 * its OK and cancel buttons. The dialog does not dismiss itself on those clicks, so the listeners
 * decide what happens next.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ikingsoftjp.mguardprooem12.R;

public class BuyDialog extends Dialog {
    Context context;

    public BuyDialog(Context context,
                     android.view.View.OnClickListener okListener,
                     android.view.View.OnClickListener cancelListener) {
        // The content view must be set before bindButtons, because findViewById there searches the
        // inflated layout.
        super(context, R.style.Theme_dialog);
        setContentView(R.layout.dialog_oem4_buy);
        this.context = context;
        bindButtons(okListener, cancelListener);
    }

    private void bindButtons(android.view.View.OnClickListener okListener, android.view.View.OnClickListener cancelListener) {
        Button okButton, cancelButton;
        okButton = (Button) findViewById(R.id.dialog_oem4_buy_btn_ok);
        okButton.setOnClickListener(okListener);
        cancelButton = (Button) findViewById(R.id.dialog_oem4_buy_btn_cancel);
        cancelButton.setOnClickListener(cancelListener);
        // A touch outside the dialog does not cancel it, so the user has to answer through a
        // button.
        setCanceledOnTouchOutside(false);
    }
}
