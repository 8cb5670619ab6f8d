/*
 * Scans external storage on a background thread and lists each APK file found there whose package
 * is not installed, as a checkable row; checked rows are then deleted by an AsyncTask. Both
 * workers report only by posting messages to the static uiHandler, and each message carries its
 * DeepClearView under "activity". Rows are HashMaps with the keys appName, path, size_format,
 * size, checked and activity. The adapter's items list is the shared state: the handler adds rows
 * to it and removes them, select-all and row checkboxes write "checked", and startClear reads it.
 * The scan starts as soon as the view is built, so rows appear while the view is shown.
 */
package jp.velberia.kmsplus.clear;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.anti.AntiUtils;

/**
 * Builds its own layout in the constructor; the caller attaches it by way of getRootView and calls
 * stopAll to halt both workers.
 */
public class DeepClearView extends BaseClearView {
	/**
	 * Caches one row's four views and is stored as the row view's tag, so a recycled row skips the
	 * findViewById calls.
	 */
	class ViewHolder {
		public TextView nameView;
		public TextView pathView;
		public TextView sizeView;
		public CheckBox checkBox;
	}

	private Context context;
	private Activity activity;
	private ApkScanListener scanner;
	private CheckBox selectAll;
	private FileListAdapter adapter;
	private ClearThread clearThread;
	private Dialog dialog;
	private View rootView;

	public DeepClearView(Activity activity) {
		this.activity = activity;
		this.context = activity.getBaseContext();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout's root attributes take effect only once the
		// caller adds it to a container.
		rootView = layoutInflater.inflate(R.layout.layout_deep_clear, null);
		initViews();
	}

	private void initViews() {
		adapter = new FileListAdapter();
		// Starts empty. Only uiHandler adds rows (what 0) and removes them (what 4).
		adapter.items = new ArrayList<HashMap<String, Object>>();
		adapter.view = this;
		ListView list = (ListView) rootView.findViewById(R.id.layout_deep_clear_list);
		list.setAdapter(adapter);

		selectAll = (CheckBox) rootView.findViewById(R.id.layout_deep_clear_select_all);
		// A click, not a checked change, so the adapter's setChecked on select-all leaves the rows
		// alone.
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (HashMap<String, Object> item : adapter.items) {
					item.put("checked", selectAll.isChecked());
				}
				adapter.notifyDataSetChanged();
			}
		});
		rootView.findViewById(R.id.layout_deep_clear_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startClear();
			}
		});

		// Runs last, after the adapter and listeners exist, because scan results are written
		// straight into adapter.items.
		startScan();
	}

	public View getRootView() {
		return rootView;
	}

	private void startScan() {
		scanner = new ApkScanListener();
		scanner.handler = uiHandler;
		// Only paths under the external storage root become rows; anything the scanner reports
		// outside it is ignored.
		scanner.scanPrefix = Environment.getExternalStorageDirectory().getPath();
		// Guards against the same path being reported twice, which would give two rows for one
		// file.
		scanner.seenPaths = new HashSet<String>();
		scanner.view = this;
		// startScan blocks until the walk ends, so it gets its own thread; results come back only
		// through uiHandler.
		new Thread() {
			@Override
			public void run() {
				scanner.startScan();
			}
		}.start();
	}

	/**
	 * The thread gets its own list of the checked items, so rows the scan adds meanwhile do not
	 * disturb its loop.
	 */
	private void startClear() {
		List<HashMap<String, Object>> checked = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> item : adapter.items) {
			// Unboxing is safe here because accept sets "checked" to false on every row it posts.
			if ((Boolean) item.get("checked")) {
				checked.add(item);
			}
		}
		clearThread = new ClearThread();
		clearThread.handler = uiHandler;
		clearThread.view = this;
		// The list is the single execute argument, which clearFiles reads as files[0].
		clearThread.execute(checked);
	}

	/**
	 * Shared by all instances. Each message carries its view under "activity", and the handler
	 * dispatches to that view.
	 */
	private static final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
			DeepClearView view = (DeepClearView) data.get("activity");
			// Looked up on each message because one handler serves every instance.
			TextView tip = (TextView) view.rootView.findViewById(R.id.layout_deep_clear_tip);
			switch (msg.what) {
			// what 0 carries a found APK, 1 an installed app's APK, 2 the scan's end, 3 a deleted
			// file and 4 the end of the delete.
			case 0:
				view.adapter.items.add(data);
				view.adapter.notifyDataSetChanged();
				break;
			case 1:
				tip.setText(view.context.getString(R.string.phone_clear_scanning) + ":" + data.get("appName"));
				break;
			case 2:
				tip.setText((String) data.get("tip"));
				break;
			case 3:
				tip.setText(view.context.getString(R.string.app_clear_finish) + data.get("appName"));
				break;
			case 4:
				// Rows leave the list only now, so the thread's count of the whole list is not
				// changed under it.
				for (Iterator<HashMap<String, Object>> it = view.adapter.items.iterator(); it.hasNext();) {
					// A row stays only while its file still exists. So a failed delete keeps its
					// row, and a row whose file vanished some other way drops out too.
					if (!new File((String) it.next().get("path")).exists()) {
						it.remove();
					}
				}
				// setChecked does not fire select-all's click listener, so the rows' flags are not
				// touched.
				view.selectAll.setChecked(false);
				view.adapter.notifyDataSetChanged();
				tip.setText((String) data.get("tip"));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Deletes the given rows one by one in the background. It reports each file with what 3 and
	 * the totals with what 4.
	 */
	class ClearThread extends AsyncTask<List, Void, Void> {
		private Handler handler;
		private boolean cancelled;
		private int cleared;
		DeepClearView view;
		
		protected Void clearFiles(List... files) {
			Log.d("DeepClearPagerView", "#ClearThread#doInBackground");

			// Each size is read before its delete, because the file's length reads 0 once it is
			// gone.
			long totalFileSize = 0l;
			for (Iterator it = files[0].iterator(); it.hasNext();) {
				HashMap fileMap = (HashMap) it.next();
				// Polled once per file, so a cancel lets the current file finish and stops before
				// the next.
				if (cancelled) {
					break;
				}
				// Counts files attempted. With 3 of 10 rows checked, the final tip is formatted
				// with "3" and the list size "10".
				cleared++;

				String path = (String) fileMap.get("path");
				long size = view.fileSize(path);
				totalFileSize += size;
				view.deleteFile(path);
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("appName", fileMap.get("appName"));
				result.put("activity", view);
				handler.sendMessage(Message.obtain(handler, 3, result));
			}
			// Receives the sum of the lengths read before deletion.
			AppLogAlarm.addCleanedSpace(view.activity, totalFileSize);
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put(
					"tip",
					String.format(
							view.context.getString(R.string.sys_shift_file_clear_tip),
							"" + cleared, "" + view.adapter.getCount()));
			result.put("activity", view);
			// Sent after the loop even when cancelled, so the handler still prunes deleted rows
			// and resets select-all.
			Message msg = Message.obtain(handler, 4, result);
			handler.sendMessage(msg);
			return null;
		}

		/**
		 * Only sets the flag; the worker notices it at the top of its next iteration.
		 */
		public void requestCancel() {
			cancelled = true;
		}

		/**
		 * Safe when no dialog was ever set, because the null check comes first.
		 */
		protected void dismissDialog(Void result) {
			super.onPostExecute(result);
			if (view.dialog != null && view.dialog.isShowing()) {
				view.dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(List... arg0) {
			return clearFiles(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(result);

		}
	}

	/**
	 * Receives SdCardScanner's per-entry callbacks on the scan thread and turns them into handler
	 * messages. apkCount counts the rows posted.
	 */
	class ApkScanListener extends SdCardScanner {
		private Handler handler;
		private String scanPrefix;
		private HashSet<String> seenPaths;
		private int apkCount;
		DeepClearView view;

		/**
		 * Values above 1 MiB are shown in MB, everything else in KB, with two decimals. For
		 * example, 1572864 bytes gives 1.50MB, while exactly 1048576 fails the strict test and
		 * gives 1024.00KB.
		 */
		protected String formatSize(long size) {
			String s;
			if (size > 1024 * 1024) {
				s = String.format("%.2fMB", (float) size / 1024f / 1024f);
			} else {
				s = String.format("%.2fKB", (float) size / 1024f);
			}
			return s;
		}

		@Override
		public void onScanComplete() {
			HashMap<String, Object> result = new HashMap<String, Object>();
			// The tip reads the apk_file string, a colon and the number of APK rows posted.
			result.put("tip", view.context.getString(R.string.apk_file) + ":" + apkCount);
			result.put("activity", view);
			Message msg = Message.obtain(handler, 2, result);
			handler.sendMessage(msg);
		}

		@Override
		public boolean accept(String name, String path, long size,
				boolean installed) {
			// SdCardScanner's flag marks a folder: an .apk is the installed case when its package is.
			AntiUtils.ApkInfo info = installed || !"apk".equals(AntiUtils.getFileExtension(name)) ? null
					: AntiUtils.getApkInfo(view.context, path);
			// An APK whose package is installed gets only a progress tip, never a row. A null
			// info, for a non-APK or an unread APK, falls through to the next branch.
			if (info != null && AntiUtils.isPackageInstalled(view.context, info.packageName)) {
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("appName", name);
				result.put("activity", view);
				handler.sendMessage(Message.obtain(handler, 1, result));
			} else if (!TextUtils.isEmpty(path)
					&& path.startsWith(scanPrefix)) {
				if (!seenPaths.contains(path)) {
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("appName", name);
					result.put("path", path);
					result.put("size_format", formatSize(size));
					result.put("size", size);
					result.put("activity", view);
					result.put("checked", false);
					// Non-APK files under the prefix build a map here but post nothing.
					String ext = AntiUtils.getFileExtension(name);
					if (!TextUtils.isEmpty(ext) && ext.equals("apk")) {
						apkCount++;
						// Only posted paths are remembered, so seenPaths and apkCount grow
						// together.
						seenPaths.add(path);
						Message msg = Message.obtain(handler, 0, result);
						handler.sendMessage(msg);
					}
				}
			}
			// Whatever filtering happens above, the value returned to the scanner is
			// SdCardScanner's own decision.
			return super.accept(name, path, size, installed);
		}
	}

	private void cancelScan() {
		if (scanner != null) {
			scanner.cancel();
		}
	}

	/**
	 * Each row is the HashMap posted by the scanner, and its id is just its position.
	 */
	class FileListAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> items;
		DeepClearView view;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(view.context).inflate(
						R.layout.layout_deep_clear_file_listitem, null);
				// ViewHolder is an inner class, so it must be created through an outer instance.
				holder = view.new ViewHolder();

				holder.nameView = (TextView) convertView
						.findViewById(R.id.layout_deep_clear_text1);
				holder.pathView = (TextView) convertView
						.findViewById(R.id.layout_deep_clear_text2);
				holder.sizeView = (TextView) convertView
						.findViewById(R.id.layout_deep_clear_text3);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.layout_deep_clear_cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap item = items.get(position);
			final ViewHolder clickHolder = holder;
			holder.nameView.setText(item.get("appName").toString());
			holder.pathView.setText(item.get("path").toString());
			holder.sizeView.setText(item.get("size_format").toString());

			// The listener is replaced on every bind, before setChecked runs. setChecked then
			// fires the new listener, which writes this item's own value back. If the order were
			// reversed, a recycled row's old listener would write into the item it showed before.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							item.put("checked", isChecked);
							// The loop stops at the first unchecked row. Select-all ends up ticked
							// only when every row is checked.
							boolean allChecked = true;
							for (Iterator it = items.iterator(); it.hasNext();) {
								HashMap hm = (HashMap) it.next();
								if (!(Boolean) hm.get("checked")) {
									allChecked = false;
									break;
								}
							}
							view.selectAll.setChecked(allChecked);
						}
					});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the row toggles the checkbox, which runs the change listener above.
					clickHolder.checkBox.performClick();
				}
			});
			holder.checkBox.setChecked((Boolean) item.get("checked"));
			return convertView;
		}
	}

	/**
	 * Returns 0 for a null or missing path, so a file that vanished adds nothing to the total.
	 */
	public long fileSize(String path) {
		if (path == null) {
			return 0;
		}

		File file = new File(path);

		if (file.exists()) {
			return file.length();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Clearing the field means a later stopAll skips the task. A task already running still sends
	 * its final what 4 message.
	 */
	public void stopAll() {
		cancelScan();

		if (clearThread != null) {
			clearThread.requestCancel();
			clearThread = null;
		}
	}

	/**
	 * Acts only on an existing regular file; null paths and directories are skipped, and the
	 * result of delete is not checked.
	 */
	public void deleteFile(String path) {
		if (path == null) {
			return;
		}

		File file = new File(path);

		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}

}
