/*
 * Forwards one content change notification to every registered observer, handing each the stored
 * context, and then runs the base handler; observers run in registration order and none can stop
 * the others.
 */
package jp.velberia.kmsplus.core;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ContentChangeDispatcher extends ContentObserver {
	private Context context;
	private List<BaseObserver> observers;
	
	public ContentChangeDispatcher(Context context, Handler handler){
		super(handler);
		this.context = null;
		
		this.context = context;
		observers = new ArrayList<BaseObserver>();
	}
	
	public void addObserver(BaseObserver observer){
		observers.add(observer);
	}
	
	public void onChange(boolean selfChange){
		for(BaseObserver observer : observers){
			observer.handleChange(context);
		}

		super.onChange(selfChange);
	}

}
