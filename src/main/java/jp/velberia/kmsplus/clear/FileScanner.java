/*
 * Finds files on external storage and deletes chosen ones, reporting to a ScanListener. ScanTask
 * walks a tree with an explicit stack and publishes a FileEntry for each file larger than minSize.
 * The root and the threshold depend on storageType: 1 means the whole external storage over 10
 * MiB, 2 means the public Downloads directory with no minimum. DeleteTask deletes the entries
 * marked toDelete from the list given to startDeleting and reports each one removed. State codes
 * sent to the listener are 0 for scan start, 2 for scan end or cancel, 4 for delete start and 6
 * for delete end or cancel.
 */
package jp.velberia.kmsplus.clear;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class FileScanner {
	/**
	 * Static, so it is shared by every scanner, and each scan overwrites it. The test is strict:
	 * with 10 MiB a file of exactly 10485760 bytes is skipped, and with 0 empty files are skipped.
	 */
	public static long minSize = 10 * 1024 * 1024;
	int storageType;
	HashSet<String> excludedPaths;
	ScanTask scanTask;
	DeleteTask deleteTask;
	List<FileEntry> entries;

	class ScanTask extends AsyncTask<Void, FileEntry, Void> {
		/**
		 * When storage is not mounted, nothing is scanned, but onPostExecute still reports state
		 * 2.
		 */
		protected Void scanInBackground(Void... arg0) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				scanStorage();
			}
			return null;
		}

		protected void notifyDone(Void result) {
			if (listener.get() != null) {
				listener.get().onStateChanged(2);
			}
		}

		/**
		 * publishProgress is protected, so the outer class's walk reaches it through this method.
		 */
		public void publishFound(FileEntry file) {
			publishProgress(file);
		}

		protected void notifyFound(FileEntry... files) {
			if (listener.get() != null) {
				// Each publishFound call publishes one entry, so only files[0] is needed.
				listener.get().onFileFound(files[0]);
			}
		}

		public boolean isStopRequested() {
			return isCancelled();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return scanInBackground(arg0);
		}

		@Override
		protected void onCancelled() {
			// Cancelling reports the same state 2 as finishing, so the listener sees one end state
			// either way.
			if (listener.get() != null) {
				listener.get().onStateChanged(2);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyDone(result);
		}

		@Override
		protected void onPreExecute() {
			if (listener.get() != null) {
				listener.get().onStateChanged(0);
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(FileEntry... values) {
			notifyFound(values);
		}
	}

	class DeleteTask extends AsyncTask<Void, FileEntry, Void> {
		/**
		 * Copies the caller's list first, so removals touch only the local copy. A successful
		 * delete removes index i and then applies i-- followed by i++, leaving i where it was. For
		 * example, with [A marked, B], A is deleted, B moves to index 0 and is checked next. A
		 * file that still exists after its delete is stepped over.
		 */
		protected Void removeMarked(Void... arg0) {
			List<FileEntry> unmarkedEntries = new ArrayList<FileEntry>();
			for (FileEntry entry : entries) {
				if (isCancelled()) {
					break;
				}
				unmarkedEntries.add(entry);
			}
			for (int i = 0; i < unmarkedEntries.size();) {
				if (isCancelled()) {
					break;
				}
				FileEntry entry = unmarkedEntries.get(i);
				if (entry.toDelete) {
					deleteFile(entry.path);
					// Success is judged by the file being gone, since deleteFile returns nothing.
					if (new File(entry.path).exists()) {
						i++;
						continue;
					}
					publishProgress(entry);
					unmarkedEntries.remove(i);
					i--;
				}
				i++;
			}
			return null;
		}

		protected void notifyDone(Void result) {
			if (listener.get() != null) {
				listener.get().onStateChanged(6);
			}
		}

		protected void notifyRemoved(FileEntry... files) {
			if (listener.get() != null) {
				listener.get().onFileRemoved(files[0]);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return removeMarked(params);
		}

		@Override
		protected void onCancelled() {
			if (listener.get() != null) {
				listener.get().onStateChanged(6);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyDone(result);
		}

		@Override
		protected void onPreExecute() {
			if (listener.get() != null) {
				listener.get().onStateChanged(4);
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(FileEntry... values) {
			notifyRemoved(values);
		}
	}

	/**
	 * Held weakly so the scanner does not keep its listener alive. Each callback re-checks get()
	 * and does nothing once the listener is collected.
	 */
	WeakReference<ScanListener> listener;

	public FileScanner(ScanListener listener, int type) {
		this.listener = new WeakReference<ScanListener>(listener);
		storageType = type;
	}

	/**
	 * Returns "" when there is no dot or the name starts with one. For example, "a.tar.gz" gives
	 * "gz".
	 */
	private static String fileExtension(File file) {
		String name = file.getName();
		if ((name.lastIndexOf(".") == -1) || name.lastIndexOf(".") == 0) {
			return "";
		}
		return name.substring(name.lastIndexOf(".") + 1);
	}

	private void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * A leading-dot name, which includes "." and "..", is skipped, as are hidden directories. The
	 * path is lowercased before the excluded-path lookup.
	 */
	private boolean shouldScan(File entry) {
		if (entry.getName().equals(".") || entry.getName().equals("..")) {
			return false;
		}
		if (entry.getName().startsWith(".")) {
			return false;
		}
		if (entry.isHidden()) {
			return false;
		}
		if (excludedPaths.contains(entry.getPath().toLowerCase())) {
			return false;
		}
		return true;
	}

	private void scanStorage() {
		String rootPath = "";
		// The stack gives a depth-first walk without recursion.
		Stack<String> loop = new Stack<String>();
		// Any other type leaves the stack empty, so nothing is scanned and minSize keeps its old
		// value.
		if (1 == storageType) {
			rootPath = Environment.getExternalStorageDirectory().getPath();
			loop.push(rootPath);
			minSize = 10 * 1024 * 1024;
		} else if (2 == storageType) {
			rootPath = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).getPath();
			loop.push(rootPath);
			minSize = 0;
		}
		initExcludedPaths();

		while (!loop.isEmpty()) {
			if (scanTask.isStopRequested()) {
				break;
			}
			File dir = new File(loop.pop());
			// listFiles returns null for unreadable directories; they are skipped.
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			for (File entry : files) {
				// This break leaves only the listing loop; the check at the top of the outer loop
				// then ends the walk.
				if (scanTask.isStopRequested()) {
					break;
				}
				if (entry.isDirectory()) {
					if (shouldScan(entry)) {
						loop.push(entry.getPath());
					}
				} else {
					if (minSize < entry.length()) {
						FileEntry file = new FileEntry();
						file.name = entry.getName();
						file.path = entry.getPath();
						file.size = entry.length();
						file.classify(fileExtension(entry));
						scanTask.publishFound(file);
					}
				}
			}
		}
	}

	private void initExcludedPaths() {
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		excludedPaths = new HashSet<String>();
		excludedPaths.add(rootPath + "/lost.dir");
		excludedPaths.add(rootPath + "/android");
		excludedPaths.add(rootPath + "/brut.googlemaps");
		excludedPaths.add(rootPath + "/navione");
		excludedPaths.add(rootPath + "/picstore");
	}

	/**
	 * Creates a new task on each call because an AsyncTask runs only once. start must precede
	 * cancelScan.
	 */
	public void start() {
		scanTask = new ScanTask();
		scanTask.execute();
	}

	public void startDeleting(List<FileEntry> currentEntries) {
		entries = currentEntries;
		deleteTask = new DeleteTask();
		deleteTask.execute();
	}

	/**
	 * Null-safe, unlike cancelScan and cancelDelete. cancel(false) does not interrupt the thread;
	 * both loops stop at their next isCancelled check.
	 */
	public void cancelAll() {
		if (scanTask != null) {
			if (!scanTask.isCancelled()) {
				scanTask.cancel(false);
			}
		}
		if (deleteTask != null) {
			if (!deleteTask.isCancelled()) {
				deleteTask.cancel(false);
			}
		}
	}

	public void cancelScan() {
		scanTask.cancel(false);
	}

	public void cancelDelete() {
		deleteTask.cancel(false);
	}

	interface ScanListener {
		void onFileFound(FileEntry file);

		void onFileRemoved(FileEntry file);

		void onStateChanged(int state);
	}
}
