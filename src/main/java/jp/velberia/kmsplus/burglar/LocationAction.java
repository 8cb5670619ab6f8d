/*
 * Callback that, when performed, starts BurglarLocationActivity from the context given at
 * construction, without extras or flags.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class LocationAction implements Callback {
    private Context context;

    public LocationAction(Context context) {
        this.context = context;
    }

    @Override
    public void perform() {
        Intent intent = new Intent(context, BurglarLocationActivity.class);
        context.startActivity(intent);
    }
}
