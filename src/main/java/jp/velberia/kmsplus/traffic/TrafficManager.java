/*
 * Hands out one shared TrafficDbHelper through a process-wide singleton and counts how many
 * callers hold it. Each acquire raises the count and, if another holder is already counted, blocks
 * in wait() until a release calls notify(). The release that brings the count to zero closes the
 * store and clears the singleton, so the next getInstance builds a fresh manager and store.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import jp.velberia.kmsplus.anti.AntiErrorLogger;

public class TrafficManager {
    		
	private static TrafficManager instance;
	
	private TrafficDbHelper store;
	AtomicInteger refCount;

	private TrafficManager(Context context){
		this.store = new TrafficDbHelper(context);
		refCount = new AtomicInteger();
	}
	
	public static synchronized TrafficManager getInstance(Context context){
		if (instance==null){
			instance = new TrafficManager(context);
		}
		return instance;
	}
		
	public synchronized TrafficDbHelper acquire(){
	    if(refCount.incrementAndGet()>1)	//multi thread accessing
	    {
	        try {
                wait();
            } catch (InterruptedException e) {
                AntiErrorLogger.log(e.toString());
            }
	    }
		return store;
	}
	
	public synchronized void release() {
	    if(refCount.decrementAndGet()==0){    //close store when refCount down to 0
	        store.close();
	        instance = null;
	    }else{
            notify();
	    }
	}
}
