/*
 * Walks the primary external storage tree, then one other readable directory under /storage/, and
 * hands each file and folder to accept, which subclasses override to collect entries. cancel sets
 * a flag that is checked before every entry and by the default accept. onScanComplete runs after
 * the walk, even if it threw.
 */
package jp.velberia.kmsplus.clear;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SdCardScanner {
	private boolean cancelled = false;

	/**
	 * Recursive depth-first walk. A false from accept ends only the current directory's listing,
	 * and the caller's loop goes on with its next entry. Per-entry exceptions are ignored, and
	 * level is passed down unchanged.
	 */
	private void scanDirectory(File directory, int level) {

		if (cancelled)
			return;
		File[] fileList = directory.listFiles();
		if (fileList != null) {
			for (File file : fileList) {
				if (cancelled)
					return;
				// A folder is offered to accept before descending, so rejecting it skips its
				// contents and its remaining siblings.
				if (file.isDirectory()) {
					try {
						if (!accept(file.getName(), file.getPath(),
								file.length(), true))
							return;
						scanDirectory(file, level);
					} catch (Exception e) {
					}
				} else {
					try {
						if (!accept(file.getName(), file.getPath(),
								file.length(), false)) {
							Log.d("file", file.getPath());
							return;
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Returns the last readable directory under /storage/ that is not the primary storage path. If
	 * /storage/ cannot be listed, the resulting exception is caught in startScan.
	 */
	private String findSdCardPath() {
		String sdCardPath = "";
		String MountPath = "/storage/";
		File f = new File(MountPath);
		File[] files = f.listFiles();
		for (File e : files) {
			if (!e.getAbsolutePath().equalsIgnoreCase(
					Environment.getExternalStorageDirectory().getAbsolutePath())) {
				if (e.isDirectory() && e.canRead()) {
					sdCardPath = e.getAbsolutePath();
				}
			}
		}
		return sdCardPath;
	}

	public SdCardScanner() {
		super();
	}

	public void onScanComplete() {

	}

	public boolean accept(String fileName, String path, long size,
			boolean isFolder) {
		return !cancelled;
	}

	public void startScan() {
		try {

			String sdcard = Environment.MEDIA_MOUNTED;
			// Only scans when primary storage is mounted. Otherwise it goes straight to
			// onScanComplete.
			if (Environment.getExternalStorageState().equals(sdcard)) {
				File rootFile = new File(Environment.getExternalStorageDirectory().getPath());
				Log.d("insideSd", Environment.getExternalStorageDirectory().getAbsolutePath());
				SdCardScanner.this.scanDirectory(rootFile, 0);
				Log.d("insideSd", String.valueOf(0));
				File sdCardFile = new File(SdCardScanner.this.findSdCardPath());
				Log.d("sdFile", SdCardScanner.this.findSdCardPath());
				SdCardScanner.this.scanDirectory(sdCardFile, 0);
				Log.d("sdFile", String.valueOf(0));
			}
		} catch (Exception e) {
			Log.d("ScanSDCard", "Exception: " + e);
		}
		this.onScanComplete();

	}

	public void cancel() {
		this.cancelled = true;
	}

}
