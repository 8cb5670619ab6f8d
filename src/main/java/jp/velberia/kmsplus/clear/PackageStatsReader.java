package jp.velberia.kmsplus.clear;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Sizes of an installed app: before API 26 through PackageManager's hidden getPackageSizeInfo,
 * from API 26 through StorageStatsManager (needs usage access).
 */
public class PackageStatsReader {
	private final String logTag = "PackageStatsReader";
	private PackageStats result;

	/**
	 * Waits up to three seconds for the system's answer; sizes stay 0 when it doesn't come.
	 */
	public synchronized PackageStats getPackageStats(String packageName, PackageManager pm) {
		result = new PackageStats(packageName);
		try {
			Method method = pm.getClass().getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);
			method.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
				@Override
				public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
					synchronized (PackageStatsReader.this) {
						if (succeeded && stats != null) {
							result = stats;
						}
						PackageStatsReader.this.notifyAll();
					}
				}
			});
			wait(3000);
		} catch (Exception e) {
			Log.d(logTag, "getPackageSizeInfo: " + e);
		}
		return result;
	}

	/**
	 * null when the package is unknown or the query is refused.
	 */
	public StorageStats getStorageStats(Context context, String packageName, Activity activity) {
		StorageStatsManager manager = (StorageStatsManager) context
				.getSystemService(Context.STORAGE_STATS_SERVICE);
		try {
			return manager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName,
					Process.myUserHandle());
		} catch (Exception e) {
			Log.d(logTag, "queryStatsForPackage: " + e);
			return null;
		}
	}
}
