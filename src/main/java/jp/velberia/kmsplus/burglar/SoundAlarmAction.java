/*
 * A Callback whose perform opens BurglarSoundAlarmActivity using the context it was built with.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class SoundAlarmAction implements Callback {
    private Context context;

    public SoundAlarmAction(Context context) {
        this.context = context;
    }

    @Override
    public void perform() {
        Intent intent = new Intent(context, BurglarSoundAlarmActivity.class);
        context.startActivity(intent);
    }
}
