package jp.velberia.kmsplus.core;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import jp.velberia.kmsplus.block.BlockListLoader;
import jp.velberia.kmsplus.privacy.PrivacyDatabase;

public class CallLogObserver extends ContentObserver{
    private Context	context = null;
    public CallLogObserver(Context ctx, Handler handler){
    	super(handler);
    	context = ctx;
    }
    
    /**
     * Each call log change reloads the block list and moves private calls into the privacy database
     * before the base handler runs.
     */
    public void onChange(boolean selfChange){
    	Log.d("CallLogObserver", "onChange");
    	BlockListLoader.getInstance(context).refresh();
    	PrivacyDatabase.openDatabase("privacy.db", context);
    	super.onChange(selfChange);
    }
}
