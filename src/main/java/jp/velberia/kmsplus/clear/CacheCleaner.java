/*
 * Frees application cache space in two independent ways. freeStorage reaches PackageManager's
 * freeStorageAndNotify by reflection and asks for almost the whole data partition. It then blocks
 * until CacheRemoveObserver signals or three seconds pass. clearExternalAppCaches deletes each
 * installed app's cache folder on external storage. The observer and the waiting thread meet on
 * this instance's monitor through notifyWaiters and waitForCallback.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CacheCleaner {
	private final String logTag = "ClearAppCache";

	/**
	 * Observer passed to freeStorageAndNotify; it only logs the outcome and wakes the thread
	 * blocked in waitForCallback.
	 */
	class CacheRemoveObserver implements IPackageDataObserver {
		public IBinder asBinder() {
			return null;
		}

		public void onRemoveCompleted(String packageName, boolean succeeded) {
			Log.d("ClearAppCache", packageName + " succeed:"
					+ (succeeded ? "succceed" : "failed"));
			notifyWaiters();

		}

	}

	/**
	 * Total size of the data partition as block count times block size. For example, 1,000,000
	 * blocks of 4,096 bytes give 4,096,000,000. Before API 18 the int getters are used, but the
	 * product is still computed in long.
	 */
	private static long getDataPartitionSize() {
		long size = 0;
		String path = Environment.getDataDirectory().getPath();
		StatFs stat = new StatFs(path);
		if (Build.VERSION.SDK_INT >= 18) {
			long blockSize = stat.getBlockSizeLong();
			long blockCount = stat.getBlockCountLong();
			size = blockCount * blockSize;
		} else {
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			size = blockCount * blockSize;
		}

		return size;
	}

	/**
	 * Depth-first: each child is deleted before its directory. The first failure, or a directory
	 * that cannot be listed, stops the walk and returns false, leaving the rest in place.
	 */
	private boolean deleteRecursively(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			if (children == null) {
				return false;
			}
			Log.d(logTag, "start recursive processing" + children.length);
			for (String child : children) {
				boolean succeed = deleteRecursively(new File(file, child));
				if (succeed == false) {
					return false;
				}
			}
		}
		Log.d(logTag, "delete cache file " + file.getPath() + ", " + file.getName());
		return file.delete();
	}

	/**
	 * Null or empty paths are skipped, and the deletion result is not passed on, so this returns
	 * true in every case.
	 */
	private boolean deletePath(String path) {
		if (!TextUtils.isEmpty(path)) {
			deleteRecursively(new File(path));
		}
		return true;
	}

	// awake to notify all the waiting threads
	private synchronized void notifyWaiters() {
		// notifyAll must run while holding this object's monitor, which the synchronized method
		// provides; waitForCallback waits on that same monitor.
		notifyAll();
	}

	// call wait, put current thread on waiting list
	private synchronized void waitForCallback() {
		try {
			// wait for a notification, at most three seconds
			wait(3000);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and is only printed.
			e.printStackTrace();
		}

	}

	public void freeStorage(Context context) {
		PackageManager pm = context.getPackageManager();

		Log.d(logTag, "clearing");

		try {
			// Looked up on the runtime class of the PackageManager with a long byte count and an
			// observer. If the method is absent, NoSuchMethodException is logged and nothing is
			// freed.
			Method freeMethod = pm.getClass().getMethod("freeStorageAndNotify",
					new Class[] { Long.TYPE, IPackageDataObserver.class });
			// ask for (almost) the whole data partition so that all caches get freed
			Long requestedBytes = Long.valueOf(getDataPartitionSize() - 1L);
			Log.d(logTag, "requestedBytes:" + requestedBytes);
			freeMethod.invoke(pm, new Object[] { requestedBytes,
					new CacheRemoveObserver() });
			Log.d(logTag, "finish clear");
			// Blocks the calling thread until the observer reports or three seconds pass.
			waitForCallback();
		} catch (IllegalAccessException e) {
			// These reflection failures are logged and swallowed, so callers get no exception from
			// them.
			Log.d(logTag,
					"IllegalAccessException:"
							+ e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d(logTag,
					"IllegalArgumentException:"
							+ e.getMessage());
		} catch (InvocationTargetException e) {
			Log.d(logTag, "InvocationTargetException:"
					+ e.getCause());
		} catch (NoSuchMethodException e) {
			Log.d(logTag,
					"NoSuchMethodException:"
							+ e.getMessage());
		}
	}

	// deletes the external cache folder of every installed app
	public void clearExternalAppCaches(Context context) {
		PackageManager pm = context.getPackageManager();
		
		Log.d(logTag, "start clear");
		List<ApplicationInfo> installedApplications = pm
				.getInstalledApplications(0);
		for (ApplicationInfo app : installedApplications) {
			// Example: package com.example.app gives the external storage path plus
			// /Android/data/com.example.app/cache. The cache folder itself is deleted along with
			// its contents.
			String cachePath = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/Android/data/"
					+ app.packageName
					+ "/cache";
			Log.d(logTag, cachePath);
			deletePath(cachePath);
		}
	}
}
