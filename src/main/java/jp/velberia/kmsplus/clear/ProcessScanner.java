/*
 * Lists running user apps with their memory use and installed apps with their cache size, and
 * starts cache clearing. Each scan reports every kept app as an AppItem through an overridable
 * hook (onProgress or onAppScanned) and asks shouldContinue after each one. It calls
 * onScanFinished when its loop ends, whether it finished or shouldContinue stopped it. Subclasses
 * receive results by overriding these hooks.
 */
package jp.velberia.kmsplus.clear;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug.MemoryInfo;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Log;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidProcess;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.procesManager.PackageLookup;

public class ProcessScanner {

	private final String logTag = "ProcessManager";

	/**
	 * Inner, non-static class, so each instance is tied to a ProcessScanner. scanProcesses fills
	 * memoryBytes and leaves cacheBytes at zero, while scanCacheInfo does the reverse.
	 */
	public class AppItem {
		String packageName;
		String label;
		Drawable icon;
		long memoryBytes;
		long cacheBytes;
	}

	public ProcessScanner() {

	}

	/**
	 * Asks StorageStatsManager for the package's cache size on the default volume for the calling
	 * user. A missing package or an I/O failure yields 0 rather than an exception.
	 */
	@TargetApi(26)
	public static long getCacheBytes2(Context context, String packageName) {
		StorageStatsManager storageStatsManager = (StorageStatsManager) context
				.getSystemService(Context.STORAGE_STATS_SERVICE);
		try {
			StorageStats storageStats = storageStatsManager
					.queryStatsForPackage(StorageManager.UUID_DEFAULT,
							packageName, Process.myUserHandle());
			return storageStats.getCacheBytes();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0L;
	}

	/**
	 * Empty default, called once at the end of either scan.
	 */
	protected void onScanFinished() {

	}

	/**
	 * Empty default, called by scanCacheInfo for each installed app except this one.
	 */
	protected void onAppScanned(AppItem item) {

	}

	/**
	 * On API 21 and later the processes come from /proc (AndroidProcesses), and count is reset to the
	 * snapshot size so shouldContinue gets the matching total.
	 */
	public void scanProcesses(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> list = manager.getRunningAppProcesses();
		PackageLookup appLookup = new PackageLookup(context);
		PackageManager pm = context.getPackageManager();
		// Total used before API 21. On newer releases it is replaced by the /proc snapshot size,
		// though the ActivityManager list is still fetched.
		int count = list.size();
		PackageLookup snapshotLookup = null;
		List<AndroidProcess> appList = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= 21) {
			appList = AndroidProcesses.getRunningProcesses();
			count = appList.size();
			snapshotLookup = new PackageLookup(context);
		}

		int index = 0;
		int background = 0;
		int memoryUsed = 0;
		if (Build.VERSION.SDK_INT >= 21) {
			Log.d(logTag, "app size is " + String.valueOf(appList.size()));
			for (AndroidProcess app : appList) {
				AppItem ai = new AppItem();
				// Process names from /proc are resolved to an ApplicationInfo. Unresolvable ones
				// are dropped before index advances.
				ApplicationInfo info = snapshotLookup.getAppInfo(app.name);
				if (info == null) {
					Log.d(logTag, "app info is null");
					continue;
				}
				// Skips this app and any app with FLAG_SYSTEM, so only third-party processes are
				// reported.
				if (info.packageName.equals(context.getPackageName())) {
					Log.d(logTag, "info package name" + info.packageName);
					continue;
				} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					Log.d(logTag, "system app");
					continue;
				}

				if (info.loadLabel(pm) == null) {
					Log.d(logTag, "info label is null");
					continue;
				}
				String appLabel = info.loadLabel(pm).toString();
				if (appLabel == null) {
					Log.d(logTag, "process name is null");
					continue;
				}
				ai.packageName = info.processName;
				ai.label = appLabel;
				try {
					ai.icon = pm.getApplicationIcon(info.processName);
				} catch (NameNotFoundException e) {
					// Uses the launcher icon when the package manager cannot find the process
					// name.
					ai.icon = context.getDrawable(R.drawable.ic_launcher);
				}
				MemoryInfo[] memInfo = manager
						.getProcessMemoryInfo(new int[] { app.pid });
				// getTotalPss reports the proportional set size in kilobytes. That figure is both
				// stored on the item and added to the running total.
				ai.memoryBytes = memInfo[0].getTotalPss();
				memoryUsed += ai.memoryBytes;
				background++;
				Log.d(logTag, String.format(
						"ProcessManager totalMemory %d, background %d",
						memoryUsed, background));
				onProgress(ai, memoryUsed, background);
				++index;
				// On this path index counts only reported apps, so when some were skipped it stays
				// below count.
				if (!shouldContinue(count, index))
					break;
			}
		} else {
			for (RunningAppProcessInfo process : list) {
				Log.d(logTag, "processName: " + process.processName);
				// Service and foreground processes are skipped, but they still advance index. Here
				// index tracks the position in the list, unlike the API 21 path.
				if (process.importance == RunningAppProcessInfo.IMPORTANCE_SERVICE
						|| process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					index++;
					continue;
				}
				AppItem ai = new AppItem();
				ai.packageName = process.processName;
				try {
					ai.icon = pm.getApplicationIcon(ai.packageName);
				} catch (NameNotFoundException e) {
					ai.icon = context.getResources().getDrawable(
							R.drawable.ic_launcher);
				}

				ApplicationInfo info = appLookup.getAppInfo(process.processName);
				// Falls back to the raw process name when no ApplicationInfo is found.
				ai.label = info != null ? pm.getApplicationLabel(info).toString()
						: process.processName;
				MemoryInfo[] memInfo = manager
						.getProcessMemoryInfo(new int[] { process.pid });

				ai.memoryBytes = memInfo[0].getTotalPss();
				memoryUsed += ai.memoryBytes;
				background++;
				onProgress(ai, memoryUsed, background);
				++index;
				if (!shouldContinue(count, index))
					break;
			}
		}
		onScanFinished();
	}

	// Hook for subclasses; returning false stops the scan.
	protected boolean shouldContinue(int totalCount, int index) {
		return true;
	}

	/**
	 * Default only logs the running memory total and the number of reported apps.
	 */
	protected void onProgress(AppItem item, int memoryUsed, int totalAppsScanned) {
		Log.d(logTag, String.format(
				"ProcessManager totalMemory %d, background %d", memoryUsed,
				totalAppsScanned));
	}

	public void scanCacheInfo(Context context) {
		Log.d(logTag, "start scan cache info");
		PackageManager pm = context.getPackageManager();
		PackageStatsReader packageStatsReader = new PackageStatsReader();
		List<ApplicationInfo> installedAppsList = pm
				.getInstalledApplications(0);

		// This app is counted in the total and in totalAppsScanned even though it is not reported.
		// shouldContinue therefore sees a position among all installed apps.
		int totalAppsToScan = installedAppsList.size();
		int totalAppsScanned = 0;
		String packageName = context.getPackageName();
		for (ApplicationInfo app : installedAppsList) {
			AppItem ai = new AppItem();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Log.d(logTag, "sdk is above 26");
				ai.cacheBytes = getCacheBytes2(context, app.packageName);
			} else {
				Log.d(logTag, "sdk is below 26");
				PackageStats packageStat = packageStatsReader.getPackageStats(
						app.packageName, pm);
				// Before API 26, cache size is the sum of internal and external cache from the
				// PackageStats reader.
				ai.cacheBytes = packageStat.cacheSize
						+ packageStat.externalCacheSize;

			}
			ai.packageName = app.packageName;
			Log.d(logTag, "package name:" + ai.packageName);
			ai.label = pm.getApplicationLabel(app).toString();
			try {
				ai.icon = pm.getApplicationIcon(app.processName);
			} catch (NameNotFoundException e) {
				if (Build.VERSION.SDK_INT >= 21) {
					ai.icon = context.getDrawable(R.drawable.ic_launcher);
				} else {
					ai.icon = context.getResources().getDrawable(
							R.drawable.ic_launcher);
				}
			}
			if (!app.packageName.equals(packageName)) {
				onAppScanned(ai);

			}
			totalAppsScanned++;
			if (!shouldContinue(totalAppsToScan, totalAppsScanned)) {
				break;
			}
		}
		onScanFinished();

	}

	public void scanCaches(Context baseContext) {
		// API 24 and later delete the apps' external cache folders; earlier ones ask the system to
		// free all caches.
		if (Build.VERSION.SDK_INT > 23) {
			CacheCleaner cacheCleaner = new CacheCleaner();
			cacheCleaner.clearExternalAppCaches(baseContext);
		} else {
			CacheCleaner cacheCleaner = new CacheCleaner();
			cacheCleaner.freeStorage(baseContext);
		}

	}

}
