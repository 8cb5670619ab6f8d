/*
 * Keeps the blue-light filter running as a started, unbound service: each start command applies
 * BlueLightCutFilter with the stored temperature and intensity, and onDestroy stops the filter.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import n2.BlueLightCutPrefs;
import n2.BlueLightCutFilter;

public class BlueLightCutService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        Log.d("BlueLightCutService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        Log.d("BlueLightCutService", "onDestroy");
        BlueLightCutFilter filter = BlueLightCutFilter.getInstance(BlueLightCutService.this);
        filter.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        BlueLightCutFilter filter = BlueLightCutFilter.getInstance(BlueLightCutService.this);
        Log.d("BlueLightCutService", "onStartCommand");
        filter.apply(BlueLightCutPrefs.getTemperature(getBaseContext()), BlueLightCutPrefs.getIntensity(getBaseContext()));
        // START_STICKY lets the system recreate the service after it is killed; the intent is not
        // read, so a restart just applies the stored values again.
        return START_STICKY;
    }
}
