/*
 * Finishes an activity as soon as the screen turns off. register() attaches a receiver for
 * ACTION_SCREEN_OFF to the activity, and unregister() must be called after it, typically before
 * the activity is destroyed.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenOffFinisher {
    Activity activity;
    /**
     * screen off receiver
     */
	private ScreenOffReceiver receiver;

    public ScreenOffFinisher(Activity activity) {
        this.activity = activity;
        receiver = new ScreenOffReceiver();
    }

    /**
     * Register the receiver so that the activity finishes when the screen turns off.
     */
    public void register() {
		IntentFilter i = new IntentFilter();
		i.addAction(Intent.ACTION_SCREEN_OFF);
		activity.registerReceiver(receiver, i);
	}
	/**
	 * Unregister the screen off receiver
	 */
	public void unregister() {
		// receiver is always set by the constructor, so this test always passes. Calling
		// unregister without a prior register makes Android throw IllegalArgumentException.
		if (null != receiver) {
            activity.unregisterReceiver(receiver);
		}
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	}
}
