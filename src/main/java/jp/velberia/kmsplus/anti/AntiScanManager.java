/*
 * Runs full scans over installed apps and, when deep scan is on, over APK files met in an
 * SdCardScanner walk; it also schedules the repeating scan alarm. runFullScan empties the shared
 * ScanCache, then hashes each app through FileScanner in scanApp. It stores dangerous entries in
 * the cache and reports progress through the overridable onPackageScanned and onScanFinish hooks.
 * Unknown results can be batched ten at a time to CloudQueryClient when deep and cloud scanning
 * are both requested, up to three failed batches. The stopped and ready flags let another thread
 * end a run and keep a second run from starting while one is active.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.clear.SdCardScanner;

public class AntiScanManager {
    /**
     * Set by stop(), read after each installed app and on every visited path, and cleared when
     * runFullScan starts.
     */
    private Boolean    stopped = false;
	/**
	 * False while runFullScan is working; isReady exposes it to callers.
	 */
	private Boolean ready = true;
    
    protected Context context;
	private FileScanner  scanner;
	private ScanCache cache;

	/**
	 * Counts failed cloud batches, and once it reaches 3 no more items are queued. Nothing here
	 * resets it, so it counts across every run of this manager.
	 */
	private int cloudErrorCount;
    
    public AntiScanManager( Context context )
    {
        this.context = context;
        this.scanner = FileScanner.getInstance(context);
        this.cache = ScanCache.getInstance(context.getApplicationContext());
    }

	/**
	 * Builds the next start from the stored time of day, using only hour and minute, plus the
	 * stored weekday in weekly mode. It then sets a repeating alarm every one or seven days.
	 * Example: daily at 09:30 when called at 10:00 gives tomorrow 09:30 and an interval of
	 * 86,400,000 ms.
	 */
	public static void scheduleScan (final Context context) {
		final String action = "jp.velberia.kmsplus.schedule_scan";
		Intent i = new Intent(context, ScheduleScanReceiver.class);

		int mode = PreferenceStore.getInstance(context).getScheduleScanMode();
		// mode 2: scheduled scan is off
		if (2 == mode) {
			AntiUtils.cancelAlarm(context, action, i);
			return;
		}

		PreferenceStore pref = PreferenceStore.getInstance(context);
		int repeatDay = 1;
		int scheduleScanDate = pref.getScheduleScanDate();
		long scheduleScanTime = pref.getScheduleScanTime();
		Calendar scheduleScanTimeCal = Calendar.getInstance();
		scheduleScanTimeCal.setTimeInMillis(scheduleScanTime);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, scheduleScanTimeCal.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, scheduleScanTimeCal.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		switch (mode) {
			case 0: // weekly
				repeatDay = 7;
				// scheduleScanDate is used as a Calendar.DAY_OF_WEEK value, which moves cal within
				// the current week and may put it in the past.
				cal.set(Calendar.DAY_OF_WEEK, scheduleScanDate);
				break;
			case 1: // daily
				repeatDay = 1;
				break;
			// Any mode other than 0, 1 or 2 returns here and leaves the existing alarm as it was.
			default:
				return;
		}

		Calendar now = Calendar.getInstance();
		// A time already past moves one period ahead: weekly Monday 08:00 computed on a Wednesday
		// lands on next Monday.
		if (cal.getTimeInMillis() < now.getTimeInMillis()) {
			cal.add(Calendar.DAY_OF_YEAR, repeatDay);
		}
		long interval = 1000L * 60 * 60 * 24 * repeatDay;
		AntiUtils.setRepeatingAlarm(context, action, cal.getTimeInMillis(), interval, i);
	}

	/**
	 * Logs every item of a batch just queried. Items with a non-negative error code and state 3 go
	 * into the ScanCache keyed by package name, whereas scanApp keys its entries by file path.
	 */
	private void logCloudResults(List<CloudScanItem> list) {
		if (null == list) {
			return;
		}

		for (CloudScanItem item : list) {
			int state = item.getEntry().result.state;
			if (item.getErrorCode() >= 0) {
				if (state == 3) {
					String msg = String.format("cloud find virus, package:%s, err:%d, state:%d",
							item.getEntry().packageName,
							item.getErrorCode(), state);
					Log.e("AntiScanManager", msg);
					cache.addEntry(item.getEntry().packageName, item.getEntry());
				} else {
					String msg = String.format("cloud, package:%s, err:%d, state:%d",
							item.getEntry().packageName,
							item.getErrorCode(), state);
					Log.d("AntiScanManager", msg);
				}
			} else {
				String msg = String.format("cloud, package:%s, err:%d, state:%d",
						item.getEntry().packageName,
						item.getErrorCode(), state);
				Log.d("AntiScanManager", msg);
			}
		}
	}

    /**
     * Empty hooks for subclasses: onScanFinish runs once after all scanning, onPackageScanned runs
     * per entry with the running count and the expected total.
     */
    public void onScanFinish ()
    {}
    public void onPackageScanned (ScanEntry entry, int fileCount, int total)
    {}

	// state 3 = danger, state 1 = unknown (queued for the cloud in batches of 10)
	protected void scanApp(ScanEntry entry, PackageManager pm,
						   boolean deepscan, boolean isCloudScan, CloudQueryClient cloudClient, List<CloudScanItem> list) {
		// The file is hashed by FileScanner, and a danger result gets uninstall for an installed
		// app or delete for a loose APK before it is stored in the cache under its file path. An
		// unknown entry joins the caller's list instead. When that list reaches 10 it is sent as
		// one batch, logged and cleared.
		entry.result = scanner.scanFile(entry.filePath);
		if (entry.result.state == 3) {
			if (entry.installed) {
				entry.result.operator = ScanOperator.ePSOperator_UnInstall;
			} else {
				entry.result.operator = ScanOperator.ePSOperator_Delete;
			}
		}
		if (entry.result.state == 3) {
			// addEntry ignores a path that is already present, so a file that is flagged again
			// adds no second row.
			cache.addEntry(entry.filePath, entry);
		} else if (entry.result.state == 1
				&& deepscan && isCloudScan
				&& cloudErrorCount < 3) {
			CloudScanItem item = new CloudScanItem();
			item.setEntry(entry);
			list.add(item);
			// The test is for equality, so the list must start empty and grow only through here;
			// fewer than 10 leftover items stay in the list.
			if (list.size() == 10) {
				boolean isOk = cloudClient.queryCloudBatch(list);
				logCloudResults(list);
				if (!isOk) {
					Log.e("AntiScanManager", "cloud err");
					cloudErrorCount++;
				}
				list.clear();
			}
		}
		Log.i("AntiScanLog ->", String.format("%s %s", entry.appName, entry.result.state));
	}

    //フルスキャン
    public Boolean runFullScan ()
    {
        // Returns false without scanning while a run is active. If the scanner is missing it waits
        // once for up to five seconds and gives up if it is still missing.
        if (!ready)
            return false;

        if (scanner == null)
        {
            pauseBriefly();
        }
        
        if (scanner == null)
            return false;

        stopped = false;
        // The cache and its scanlog table are emptied before scanning, so the findings of the
        // previous run are gone as soon as a new run starts.
        cache.reset();
        ready = false;
        
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        PackageManager pm = context.getPackageManager();
        int size = apps.size();
        // The expected total leaves out this app, which the loop skips; a list of one app or none
        // is left as it is.
        if (size > 1) {
            size--; // Protectが入っているので-1
        }
		int fileCount = 0;
		CloudQueryClient cloudClient = new CloudQueryClient();
		List<CloudScanItem> list = new ArrayList<CloudScanItem>();
		// Cloud batching here depends only on the feature preference; AntiUtils.isCloudAllowed is
		// not consulted.
		boolean isCloudScan = PreferenceStore.getInstance(context).isFeatureEnabled();
        // スキャン
        for ( ApplicationInfo info: apps )
        {
            ScanEntry entry = new ScanEntry();
            
            //自分自身はスキャンしない
            if (info.packageName.equals(context.getPackageName()))
                continue;

			fileCount++;
            cache.incrementFileCount();
            
            // A failed label lookup falls back to the package name, so appName is filled for every
            // installed app.
            try {
                entry.appName = pm.getApplicationLabel(info).toString();
            } catch (Exception e) {
                entry.appName = info.packageName;
            }
            entry.filePath = info.sourceDir;
            entry.packageName = info.packageName;
            entry.icon = info.loadIcon(pm);
            entry.installed = true;

			scanApp(entry, pm, false, isCloudScan, cloudClient, list);

            // The hook runs after scanApp, so entry.result is already set when it is called.
            onPackageScanned(entry, fileCount, size);
            
            // A stop request takes effect only after the current app has been scanned and
            // reported.
            if (stopped)
                break;
        }

		// The deep scan carries on the same count, total, client and batch list, so pending cloud
		// items and progress continue from the app loop; its isDeepScan argument is false here.
		if (PreferenceStore.getInstance(context).isDeepScan()) {
			new DeepScanVisitor(pm, fileCount, false, isCloudScan, size, cloudClient, list).startScan();
		}

        if (stopped)
        {
            
        }
        
        onScanFinish();
        
        // ready is restored before the flush, and flush has an empty body in the FileScanner
        // shown.
        ready = true;
        flushScanner();

        return true;
    }
    
    public void stop ()
    {
        stopped = true;
    }
    
    public Boolean isReady ()
    {
        return ready;
    }
    
    public ScanCache getCache () { return cache; }
    
    public void flushScanner ()
    {
        if (scanner != null)
            scanner.flush();
    }
    
    /**
     * Waits on this object's monitor for at most five seconds; a notify or an interrupt ends the
     * wait early, and the interrupt is swallowed.
     */
    protected synchronized void pauseBriefly ()
    {
        try {
            wait(5000); // 5 seconds.
        } catch (InterruptedException e) {}
    }

	/**
	 * Visitor for the SdCardScanner walk. It turns each file with the extension apk into a
	 * ScanEntry with installed set to false and passes it to scanApp. It keeps its own running
	 * count and total, both raised for each APK found.
	 */
	class DeepScanVisitor extends SdCardScanner {
		private PackageManager pm;
		private int fileCount;
		private boolean isDeepScan;
		private boolean isCloudScan;
		private int size;
		private CloudQueryClient cloudClient;
		private List<CloudScanItem> list;
		public DeepScanVisitor (PackageManager pm,
								int fileCount, boolean isDeepScan, boolean isCloudScan, int size,
								CloudQueryClient cloudClient, List<CloudScanItem> list) {
			this.pm = pm;
			this.fileCount = fileCount;
			this.isDeepScan = isDeepScan;
			this.isCloudScan = isCloudScan;
			this.size = size;
			this.cloudClient = cloudClient;
			this.list = list;
		}
		@Override
		public boolean accept(String name, String path, long size, boolean isDirectory) {
			// Returns !stopped for directories and files alike, so a stop request is reported at
			// the next visited path.
			if (isDirectory) {
				return !stopped;
			}
			String ext = AntiUtils.getFileExtension(name);
			if (!TextUtils.isEmpty(ext) && ext.equals("apk")) {
				Log.d("AntiScanManager", "deep scan " + path);
				cache.incrementFileCount();
				fileCount++;
				this.size++;
				// An archive the PackageManager cannot parse is still counted, but it gets no
				// entry and no callback.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
				if (packageInfo != null) {
					final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
					// Setting sourceDir and publicSourceDir to the archive path lets
					// getApplicationLabel and loadIcon read resources from the APK that is not
					// installed.
					applicationInfo.sourceDir = path;
					applicationInfo.publicSourceDir = path;

					ScanEntry entry = new ScanEntry();
					try {
						entry.appName = pm.getApplicationLabel(applicationInfo).toString();
					} catch (Exception e) {
						entry.appName = applicationInfo.packageName;
					}
					entry.filePath = path;
					entry.packageName = applicationInfo.packageName;
					entry.icon = applicationInfo.loadIcon(pm);
					entry.installed = false;

					// Unlike the installed-app loop, this hook runs before scanApp, so
					// entry.result is still null when it is called.
					onPackageScanned(entry, fileCount, this.size);

					scanApp(entry, pm, isDeepScan, isCloudScan, cloudClient, list);
				}
			}
			return !stopped;
		}
	}
}
