package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Runs AntiScanManager's full scan and reports to a handler (may be null): what=3 per package
 * (obj ScanEntry, arg1 total, arg2 index), 4 when a danger was added to ScanCache, 2 when the scan
 * ended. start() scans on its own thread, startScan() on the calling one; the callback gets the
 * danger count at the end.
 */
public class AntiScanner {

	public interface ScanCallback {
		void onScanResult(Context context, int dangerCount);
	}

	private Context context;
	private Handler handler;
	private ScanCallback callback;
	private ScanTask task;
	private volatile boolean finished = true;

	public AntiScanner(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.task = new ScanTask(context);
	}

	public void setCallback(ScanCallback callback) {
		this.callback = callback;
	}

	public void start() {
		finished = false;
		new Thread() {
			@Override
			public void run() {
				startScan();
			}
		}.start();
	}

	public void startScan() {
		finished = false;
		if (!task.runFullScan()) {
			finished = true;
		}
	}

	public void stop() {
		task.stop();
	}

	public boolean isFinished() {
		return finished;
	}

	public int getDangerCount() {
		return task.getCache().size();
	}

	private void send(int what, Object obj, int arg1, int arg2) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
		}
	}

	class ScanTask extends AntiScanManager {
		private int dangerCount;

		public ScanTask(Context context) {
			super(context);
		}

		@Override
		public void onPackageScanned(ScanEntry entry, int fileCount, int total) {
			send(3, entry, total, fileCount);
			if (getCache().size() != dangerCount) {
				dangerCount = getCache().size();
				send(4, null, 0, 0);
			}
		}

		// AntiScanManager calls this once the scan is over
		@Override
		public void onScanFinish() {
			finished = true;
			send(2, null, 0, 0);
			if (callback != null) {
				callback.onScanResult(context, getCache().size());
			}
		}
	}
}
