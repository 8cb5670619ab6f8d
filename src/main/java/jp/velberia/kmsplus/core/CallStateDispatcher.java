/*
 * Passes each call state change to the listeners in the order they were added, then to the base
 * PhoneStateListener.
 */
package jp.velberia.kmsplus.core;

import android.telephony.PhoneStateListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallStateDispatcher extends PhoneStateListener {
	private List<CallStateListener> listeners;
	
	public CallStateDispatcher(){
		listeners = new ArrayList<CallStateListener>();
	}
	
	public void addListener(CallStateListener listener){
		listeners.add(listener);
	}
	
	@Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.d("tqtest", "income state:"+state+",num:"+incomingNumber);
        
        Iterator<CallStateListener> it = listeners.iterator();
        while(it.hasNext()){
        	// A true return means the listener consumed the event, so later listeners never see
        	// it; with no listeners the loop does nothing.
        	if(it.next().handleCallState(state, incomingNumber)){
        		break;
        	}
        }
        
        super.onCallStateChanged(state, incomingNumber);
    }
}
