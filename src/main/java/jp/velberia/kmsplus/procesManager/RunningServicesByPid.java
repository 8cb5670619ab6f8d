/*
 * Takes a one-time snapshot at construction of up to 1024 running services from ActivityManager,
 * grouped into lists by process id; later lookups read that snapshot.
 */
package jp.velberia.kmsplus.procesManager;

import android.app.ActivityManager;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class RunningServicesByPid {
	SparseArray<ArrayList<ActivityManager.RunningServiceInfo>> servicesByPid;

	public RunningServicesByPid(Context context) {
		servicesByPid = new SparseArray<ArrayList<ActivityManager.RunningServiceInfo>>();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> servicesList = activityManager.getRunningServices(1024);
		for (ActivityManager.RunningServiceInfo service : servicesList) {
			int pid = service.pid;
			// A list is created the first time a pid is seen, so services sharing a process end up
			// in the same list.
			ArrayList<ActivityManager.RunningServiceInfo> servicesForPid = servicesByPid.get(pid);
			if (servicesForPid == null) {
				servicesForPid = new ArrayList<ActivityManager.RunningServiceInfo>();
				servicesByPid.put(pid, servicesForPid);
			}
			servicesForPid.add(service);
		}
	}

	/**
	 * Returns the stored list itself, or null when the pid had no services.
	 */
	public ArrayList<ActivityManager.RunningServiceInfo> getServicesForPid(int pid) {
		return servicesByPid.get(pid);
	}

	/**
	 * An unknown pid gives 0 instead of null.
	 */
	public int countServicesForPid(int pid) {
		ArrayList<ActivityManager.RunningServiceInfo> ret = getServicesForPid(pid);
		return ret != null ? ret.size(): 0;
	}
}
