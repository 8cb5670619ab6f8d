/*
 * A Callback whose perform opens BurglarSimNotifyActivity using the context it was built with.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class SimNotifyAction implements Callback {
    private Context context;

    public SimNotifyAction(Context context) {
        this.context = context;
    }

    @Override
    public void perform() {
        Intent intent = new Intent(context, BurglarSimNotifyActivity.class);
        context.startActivity(intent);
    }

}
