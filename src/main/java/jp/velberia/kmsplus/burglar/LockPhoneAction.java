/*
 * Callback that, when performed, starts BurglarLockPhoneActivity from the context given at
 * construction, without extras or flags.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class LockPhoneAction implements Callback {
    private Context context;

    public LockPhoneAction(Context context) {
        this.context = context;
    }

    @Override
    public void perform() {
        Intent intent = new Intent(context, BurglarLockPhoneActivity.class);
        context.startActivity(intent);
    }
}
