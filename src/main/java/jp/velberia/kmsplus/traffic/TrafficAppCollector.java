/*
 * Tracks network use per installed app. For every package except this app, it reads the UID byte
 * counters, converts them to kilobytes and merges them with the per-package records already stored
 * in the traffic database. updateAppTraffic is the entry point: it loads the stored map, has
 * collectAppTraffic build fresh records, and writes the list back, all inside one acquire and
 * release of the shared TrafficManager. A day change is detected through the "today" timestamp in
 * the "traffic" preferences, which isNewDay rewrites when the day differs.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TrafficAppCollector {
    private Context context;
    
    public TrafficAppCollector(Context ctx) {
        context = ctx;
    }
    
    /**
     * Adds received and sent bytes for one UID and returns kilobytes. An unsupported counter (-1)
     * counts as 0, so rx 2048 and tx 1024 give 3.0, and rx -1 with tx 1024 gives 1.0.
     */
    private double getUidTraffic(int uid) {
	long rx = TrafficStats.getUidRxBytes(uid);
	if (-1 == rx) { // -1: Not supported
	    rx = 0;
	}
	    
	long tx = TrafficStats.getUidTxBytes(uid);
	if (-1 == tx) { // -1: Not supported
	    tx = 0;
	}
	    
        return (rx + tx) / 1024.0;
    }
    
    /*
       if is_first_update is true, return only current traffic for each process
    */    
    private List<TrafficRecord> collectAppTraffic(List<ApplicationInfo> apps,
    		HashMap<String, TrafficRecord> oldTrafficMap,
    		boolean isFirstUpdate, boolean isLastTrafficEstablish) {
    	// A null or empty app list yields null rather than an empty list, and updateAppTraffic
    	// passes that null on to the database helper.
    	if (null == apps || apps.isEmpty()) return null;
    	
    	ArrayList<TrafficRecord> list = new ArrayList<TrafficRecord>();
    	PackageManager pm = context.getPackageManager();
    			
    	if (isFirstUpdate) { // if is_first_update is true, only update current traffic
    		// The first pass only sets a baseline: lastTraffic becomes the current counter and no
    		// daily or monthly total is set, so later passes have a value to subtract from.
    		for (ApplicationInfo appInfo : apps) {
    			TrafficRecord entity = new TrafficRecord();
    			entity.packageName = appInfo.packageName;
    			entity.appName = pm.getApplicationLabel(appInfo).toString();
    			entity.type = 1;
    			// The app's own package is left out in both branches.
    			if (this.context.getPackageName().equals(entity.packageName)) {
    				continue;
    			}
    			int uid = -1;
    			// GET UID    
    			try {
    				// A package whose info lookup throws is logged and left out of the result.
    				uid = context.getPackageManager().getApplicationInfo(
    						entity.packageName, 0).uid;
    			} catch (Exception e) {
    				e.printStackTrace();
    				continue;
    			}
    			entity.lastTraffic = getUidTraffic(uid);
    			list.add(entity);
    		}
    	} else {
    		// Read once before the loop because isNewDay rewrites the stored date when the day has
    		// changed; a call per app would report the change only for the first app.
    		boolean isNewDay = isNewDay();
    		for (ApplicationInfo appInfo : apps) {
    			int uid = -1;
    			// GET UID    
    			try {
    				uid = context.getPackageManager().getApplicationInfo(
    						appInfo.packageName, 0).uid;
    			} catch (Exception e) {
    				e.printStackTrace();
    				continue;
    			}
    			
    			TrafficRecord entity = new TrafficRecord();
    			entity.packageName = appInfo.packageName;
    			entity.appName = pm.getApplicationLabel(appInfo).toString();
    			if (this.context.getPackageName().equals(entity.packageName)) {
    				continue;
    			}

    			TrafficRecord record = null;
    			if (null != oldTrafficMap) {
    				record = oldTrafficMap.get(entity.packageName);
    			}
    			
    			double traffic_bytes = getUidTraffic(uid);
    			// With a stored record, the entity starts as a copy of its totals and gets type 2.
    			// A package with no record gets type 1 and only a fresh lastTraffic.
    			if (record != null) {
    				entity.type = 2;
    				entity.today3gTraffic = record.today3gTraffic;
    				entity.month3gTraffic = record.month3gTraffic;
    				entity.lastTraffic = record.lastTraffic;
    			
    				// isNewDay returns false when the stored day differs, so this runs on a day
    				// change and sets today to the growth since the stored counter. For example,
    				// lastTraffic 300.0 and counter 450.0 give 150.0.
    				if (!isNewDay) {
    					entity.today3gTraffic = traffic_bytes
    					- record.lastTraffic;
    				}
    			
    				// Totals grow only when the caller's flag is set and the counter has not
    				// dropped. For example, month 1000.0, last 300.0 and counter 450.0 give
    				// 1150.0. A dropped counter keeps the copied totals but still replaces
    				// lastTraffic below.
    				if (isLastTrafficEstablish) {
    					if (record.lastTraffic <= traffic_bytes) {
    						if (isNewDay) {
    							entity.today3gTraffic = (record.today3gTraffic
    									+ traffic_bytes - record.lastTraffic);
    						}
    						entity.month3gTraffic = (record.month3gTraffic
    								+ traffic_bytes - record.lastTraffic);
    					}
    				}
    			} else {
    				entity.type = 1;
    			}

    			// Every kept entity ends with the current counter as the baseline for the next
    			// run.
    			entity.lastTraffic = traffic_bytes;
    			list.add(entity);
    		}
    	}
    	
    	return list;
    }

    // true while the stored date is still today; otherwise stores now and returns false
    private boolean isNewDay() {
	SharedPreferences sp = this.context.getSharedPreferences("traffic",
		Context.MODE_PRIVATE);
	// A stored 0 means no date has been saved yet: the current time is stored and true is
	// returned. Only the DAY_OF_YEAR fields are compared after that.
	long dt = sp.getLong("today", 0);
	if (0 == dt) {
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putLong("today", System.currentTimeMillis());
	    editor.commit();
	    return true;
	}

	Calendar c1 = Calendar.getInstance();
	c1.setTime(new Date(dt));
	Calendar c2 = Calendar.getInstance();

	int day1 = c1.get(Calendar.DAY_OF_YEAR);
	int day2 = c2.get(Calendar.DAY_OF_YEAR);
	if (day1 == day2) {
	    return true;
	} else {
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putLong("today", System.currentTimeMillis());
	    editor.commit();
	    return false;
	}
    }
	
    public HashMap<String, TrafficRecord> getTrafficMap() {
    	TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
    	TrafficDbHelper dbHelper = manager.acquire();
    	// Loads the stored per-package records for the current time, holding the helper only
    	// between acquire and release.
    	HashMap<String, TrafficRecord> map = dbHelper.loadProcessTraffic(System.currentTimeMillis());
    	manager.release();
    	
    	return map;
    }

    public void updateAppTraffic(boolean is_first_update, boolean isLastTrafficEstablish) {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> applications = pm.getInstalledApplications(0);

        
        TrafficManager manager = TrafficManager.getInstance(context.getApplicationContext());
        TrafficDbHelper dbHelper = manager.acquire();
        HashMap<String, TrafficRecord> map = dbHelper.loadProcessTraffic(System.currentTimeMillis());
        List<TrafficRecord> list = collectAppTraffic(applications, map, 
        		is_first_update, isLastTrafficEstablish);
        
        // The load, the collection and this write all happen inside one acquire/release pair, so
        // the helper stays held while the UID counters are read.
        dbHelper.updateProcessTraffic(System.currentTimeMillis(), list);
        manager.release();
    }
}
