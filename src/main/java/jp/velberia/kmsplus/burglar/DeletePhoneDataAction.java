/*
 * Callback that, when performed, starts BurglarDeletePhoneDataActivity from the context given at
 * construction, with no extras or intent flags.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class DeletePhoneDataAction implements Callback {
    private Context context;

    public DeletePhoneDataAction(Context context) {
        this.context = context;
    }

    @Override
    public void perform() {
        Intent intent = new Intent(context, BurglarDeletePhoneDataActivity.class);
        context.startActivity(intent);
    }
}
