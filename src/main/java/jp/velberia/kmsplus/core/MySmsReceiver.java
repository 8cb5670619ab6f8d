/*
 * Routes incoming SMS broadcasts to the listeners added through addListener, in order, and aborts
 * the broadcast once one of them reports it handled the message; broadcasts with other actions are
 * ignored.
 */
package jp.velberia.kmsplus.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MySmsReceiver extends BroadcastReceiver {
	private List<BaseReceiver> listeners;

	public MySmsReceiver() {
		listeners = new ArrayList<BaseReceiver>();
	}
	
	public void addListener(BaseReceiver receiver){
		listeners.add(receiver);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		String action = intent.getAction();
        if ("android.provider.Telephony.SMS_RECEIVED".equals(action) ) {
        	// the first listener that handles the message stops the broadcast
        	Iterator<BaseReceiver> it = listeners.iterator();
        	while(it.hasNext()){
        		// If no listener returns true, the broadcast is left to continue to other
        		// receivers.
        		if(it.next().handleSms(context, intent)){
        			this.abortBroadcast();
        			break;
        		}
        	}
        }
	}
};
