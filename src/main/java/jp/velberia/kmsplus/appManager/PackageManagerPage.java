/*
 * Lists APK files found on external storage, marks each one as installed or not, and lets the user
 * install an uninstalled one or delete the checked files. startScan runs a PackageScanTask on a
 * worker thread, which posts messages to a Handler created on the calling thread. That handler
 * feeds addPackage, updates the status text and finally sets idle back to true. Each row is a
 * HashMap in packageList that the adapter, the checkboxes, the select-all box and deleteChecked
 * all read and write. After an install launched with request code 3, handleActivityResult saves
 * the checked names and rescans from scratch.
 */
package jp.velberia.kmsplus.appManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.ApkScanner;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.AntiUtils.ApkInfo;
import jp.velberia.kmsplus.anti.ListViewBinder;

public class PackageManagerPage extends BasePage {
	/**
	 * Formats megabyte sizes with one decimal on the UI side; it is created in initViews before
	 * any row is added.
	 */
	private DecimalFormat sizeFormat;
	private ListView listView = null;
	private SimpleAdapter adapter = null;
	private ArrayList<HashMap<String, Object>> packageList = null;
	private TextView countText = null;
	private TabBar tabBar = null;
	private Button deleteButton = null;
	private CheckBox selectAllBox = null;
	private View rootView = null;
	private Context context = null;
	private Activity activity = null;
	
	/**
	 * False from startScan until the handler receives the completion message.
	 */
	private boolean idle = true;

	final String logTag = "PackageManager";
	
	/**
	 * Running totals for the status line: packageCount entries and totalSize in megabytes. The
	 * size is summed from the rounded per-file values and reduced as files are deleted.
	 */
	private int packageCount = 0;
	private float totalSize = (float) 0.0;
	/**
	 * Package names that were checked before a rescan; addPackage uses them to restore each row's
	 * checked state.
	 */
	private ArrayList<String> checkedPackages;
	/**
	 * Select-all box state saved when an install is launched, and restored after the rescan that
	 * follows.
	 */
	private boolean selectAllState;

	public PackageManagerPage(Activity _activity) {
		activity = _activity;
		rootView = activity.getLayoutInflater().inflate(
				R.layout.activity_package_manager, null);
		context = activity.getBaseContext();
		
		checkedPackages = new ArrayList<String>();
		selectAllState = false;
		
		initViews();
	}

	/**
	 * Builds one row map from apkInfo and inserts it. Installed packages (install_type 0) go to
	 * index 0 and uninstalled ones (install_type 1) are appended, so installed entries gather at
	 * the top, the most recently found first.
	 */
	private void addPackage(ApkInfo apkInfo) {
		Boolean bInstalled = AntiUtils.isPackageInstalled(context, apkInfo.packageName);

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("icon", apkInfo.icon);
		map.put("desc", apkInfo.description);
		map.put("package_name", apkInfo.packageName);
		// The size is shown as bytes divided by 1048576 and rounded to one decimal, so 3670016
		// bytes gives "3.5". The formatted string is parsed back to a Float for the format
		// argument.
		map.put("package_size",
				String.format(
						context.getString(R.string.strPackageManagerPackageSize),
						Float.valueOf(sizeFormat.format((double) apkInfo.size / 1048576))));
		// The raw byte count is kept for deleteChecked, which subtracts exact sizes.
		map.put("package_size_byte", apkInfo.size);
		map.put("file_path", apkInfo.filePath);
		// A row starts checked only if handleActivityResult saved its package name before the
		// rescan; on a first scan the list is empty, so every row starts unchecked.
		map.put("checked", (checkedPackages.indexOf(apkInfo.packageName) != -1)? true:false);
		if (bInstalled) {
			map.put("install_type", 0);
			packageList.add(0, map);
		} else {
			map.put("install_type", 1);
			packageList.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	private void initViews() {
		// Locale.US forces '.' as the decimal separator, so the formatted text parses back with
		// Float.valueOf.
		sizeFormat = new DecimalFormat(".0", new DecimalFormatSymbols(Locale.US));

		tabBar = (TabBar) rootView.findViewById(R.id.idPackageManagerTab);
		deleteButton = (Button) rootView
				.findViewById(R.id.idPackageManagerDelete);
		packageList = new ArrayList<HashMap<String, Object>>();
		listView = (ListView) rootView
				.findViewById(R.id.idPackageManagerInstalledPackageList);
		tabBar.setVisibility(View.GONE);
		// SimpleAdapter binds only the icon, description and size; the checkbox and the installed
		// flag are set in PackageAdapter.getView.
		String[] from = { "icon", "desc", "package_size" };
		int[] to = { R.id.layout_li_mtt_mbt_rcheckbox_limage,
				R.id.layout_li_mtt_mbt_rcheckbox_mttext,
				R.id.layout_li_mtt_mbt_rcheckbox_mbtext };
		adapter = new PackageAdapter(context, packageList,
				R.layout.layout_li_mtt_mbt_rcheckbox, from, to);
		adapter.setViewBinder(new ListViewBinder());
		listView.setAdapter(adapter);

		countText = (TextView) rootView
				.findViewById(R.id.idPackageManagerPackageCount);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteChecked();
			}
		});
		selectAllBox = (CheckBox) rootView
				.findViewById(R.id.idPackageManagerSelectAllCheckBox);
		// Copies the select-all box state into every current row and then redraws; rows added
		// later by a running scan take their state from checkedPackages instead.
		selectAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (Iterator<HashMap<String, Object>> it = packageList
						.iterator(); it.hasNext();) {
					HashMap<String, Object> map = it
							.next();
					map.put("checked", selectAllBox.isChecked());
				}
				adapter.notifyDataSetChanged();
			}
		});
		
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * Resets the counters and scans external storage on a new thread. The Handler is created here,
	 * so its messages run on the calling thread's looper.
	 */
	@Override
	@SuppressLint("HandlerLeak")
	public void startScan() {
		idle = false;
		packageCount = 0;
		totalSize = (float) 0;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Message 0 carries {formatted MB string, ApkInfo}, message 1 carries the path
				// being scanned, and message 2 marks the end of the scan.
				switch (msg.what) {
				case 0: {
					Object[] data = (Object[]) msg.obj;
					ApkInfo apkInfo = (ApkInfo) data[1];
					addPackage(apkInfo);
					packageCount++;
					// Adds the already rounded size, so totalSize is a sum of one-decimal values
					// rather than of exact bytes.
					totalSize += Float.valueOf(data[0].toString());
					break;
				}
				case 1: {
					String filePath = (String) msg.obj;
					countText.setText(String
							.format(context
									.getString(R.string.strPackageManagerScanning),
									filePath));
					break;
				}
				case 2:
					// When no packages were found, the select-all box is hidden.
					if (packageCount == 0)
						selectAllBox.setVisibility(View.INVISIBLE);
					countText.setText(String.format(context
							.getString(R.string.strPackageManagerScanCompleted),
							packageCount, totalSize));
					idle = true;
					break;
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				PackageScanTask task = new PackageScanTask(context, handler);
				task.scanDirectory(Environment.getExternalStorageDirectory()
						.getPath(), 2, 0);
				
				// Sent after scanDirectory returns, so the completion message is queued behind
				// every message the scan posted from this thread.
				Message message = new Message();
				message.what = 2;
				message.obj = null;
				handler.sendMessage(message);
			}
		}).start();
	}

	@Override
	public boolean isIdle() {
		return idle;
	}
	
	/**
	 * Counts the checked rows and does nothing if there are none. Otherwise it asks for
	 * confirmation; on Yes it deletes each checked row's file, removes those rows, updates the
	 * status line and reports the removed bytes.
	 */
	public void deleteChecked() {
		int nDeleteCount = 0;

		for (HashMap<String, Object> map : packageList) {
			if ((Boolean) map.get("checked")) {
				nDeleteCount++;
			}
		}

		if (nDeleteCount != 0) {
			// Delete packages
			new AlertDialog.Builder(activity)
					.setTitle(
							context.getString(R.string.strPackageManagerDeletePackageTitle))
					.setMessage(
							context.getString(R.string.strPackageManagerDeletePackageContent))
					.setPositiveButton(
							context.getString(R.string.strBtnYes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ArrayList<HashMap<String, Object>> packages = packageList;
									SimpleAdapter adapter = PackageManagerPage.this.adapter;
									// Rows to remove are collected first and removed in a second
									// loop, because removing from packages while iterating over it
									// would throw ConcurrentModificationException.
									ArrayList<HashMap<String, Object>> deletePackages = new ArrayList<HashMap<String, Object>>();

									/**
									 * Find and delete packages.
									 */
									for (HashMap<String, Object> map : packages) {
										if ((Boolean) map.get("checked")) {
											File file = new File(
													(String) map.get("file_path"));
											// A checked row is listed for removal whether or not
											// its file still existed or was actually deleted.
											if (file.exists()) {
												file.delete();
											}
											deletePackages.add(map);
										}
									}

									/**
									 * Update packageList table for the
									 * deleted packages.
									 */

									long removedPackageSize = 0;
									for (HashMap<String, Object> map : deletePackages) {
										packages.remove(map);
										
										// The exact byte size is used here, so their sum is what
										// addCleanedSpace receives.
										long packageSize = (Long)map.get("package_size_byte");
										removedPackageSize += packageSize;
										
										packageCount--;									
										totalSize -= (double) packageSize / 1048576;
										// totalSize was built from rounded values, so subtracting
										// exact sizes can go below zero. For example, two files of
										// 41943 bytes each add 0.0 (0.04 MB formats as ".0") yet
										// subtract about 0.08 in total.
										if(totalSize <= 0.0)
											totalSize = (float) 0.0;
										countText.setText(String.format(
												context.getString(R
														.string.strPackageManagerScanCompleted),
												packageCount, totalSize));
										adapter.notifyDataSetChanged();
									}

									// Adds removedPackageSize bytes to the cleaned-space log once
									// for each confirmed deletion.
									AppLogAlarm.addCleanedSpace(context,
											removedPackageSize);
								}
							}).setNegativeButton(context.getString(R.string.strBtnNo), null)
					.show();
		}

	}

	/**
	 * SimpleAdapter that also binds each row's checkbox, click action and installed flag from the
	 * row map, and keeps the select-all box in step with the rows.
	 */
	private class PackageAdapter extends SimpleAdapter {

		public PackageAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		/**
		 * True only when the list is non-empty and every row's "checked" is true; an empty list
		 * gives false, so select-all is not turned on.
		 */
		private boolean allChecked() {
			if (packageList.size() == 0)
				return false;

			for (Iterator<HashMap<String, Object>> it = packageList.iterator(); it
					.hasNext();) {
				HashMap<String, Object> map = it
						.next();

				if (((Boolean) map.get("checked")).booleanValue() == false) {
					return false;
				}
			}
			return true;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox);
			HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
			final Boolean bChecked = (Boolean) map.get("checked");
			final int installType = (Integer) map.get("install_type");
			final HashMap<String, Object> item = map;
			// Setting the tag before setChecked means a listener still attached to a recycled view
			// writes this row's own value back into this row's map.
			checkBox.setTag(item);
			checkBox.setChecked(bChecked);
			// Checking a row turns select-all on once every row is checked; unchecking any row
			// turns it off.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					((HashMap<String, Object>) checkBox.getTag()).put(
							"checked", isChecked);

					if (isChecked && allChecked()) {
						selectAllBox.setChecked(true);
					}
					if (!isChecked)
						selectAllBox.setChecked(false);
				}

			});

			view.setBackgroundResource(R.drawable.list_corner_shape);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click on an installed row toggles its checkbox. A click on an uninstalled
					// row starts the install with request code 3, which handleActivityResult
					// answers with a rescan, and saves the select-all state for that rescan.
					if (installType == 0) {
						checkBox.setChecked(!checkBox.isChecked());
						item.put("checked", checkBox.isChecked());
						if (!checkBox.isChecked() && allChecked()) {
							selectAllBox.setChecked(true);
						}
						if (!checkBox.isChecked())
							selectAllBox.setChecked(false);
					} else if (installType == 1) {
						AppUtils.installApk(activity,
								(String) item.get("file_path"), 3);
						selectAllState = selectAllBox.isChecked();
					}

				}

			});

			TextView text = (TextView) view
					.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_flag);
			text.setVisibility(View.VISIBLE);
			if (installType == 0) {
				// setTextAppearance(int) exists from API 23; older versions need the Context
				// overload.
				if (Build.VERSION.SDK_INT >= 23) {
					text.setTextAppearance(R.style.myTextApprearence_micro_light);
				} else {
					text.setTextAppearance(context, R.style.myTextApprearence_micro_light);
				}
				text.setText(context
						.getString(R.string.strPackageManagerInstalled));
			} else if (installType == 1) {
				if (Build.VERSION.SDK_INT >= 23) {
					text.setTextAppearance(R.style.myTextApprearence_micro_danger);
				} else {
					text.setTextAppearance(context, R.style.myTextApprearence_micro_danger);
				}
				text.setText(context
						.getString(R.string.strPackageManagerUninstalled));
			}

			return view;
		}
	}

	/**
	 * Only request code 3, the code passed to AppUtils.installApk, is handled. Checked names are
	 * saved, the list is emptied, and a fresh scan rebuilds it so addPackage can restore the
	 * checks and recompute each row's installed flag.
	 */
	@Override
	public void handleActivityResult(int nRequestCode, int nResultCode, Intent data) {
		Log.d(logTag, "onActivityResult nRequestCode:" + nRequestCode);
		
		if(nRequestCode == 3) {
			checkedPackages.clear();
			for (HashMap<String, Object> map : packageList) {
				if((Boolean)map.get("checked"))
					checkedPackages.add(map.get("package_name").toString());
			}
			packageList.clear();
			adapter.notifyDataSetChanged();
			
			startScan();
			// setChecked fires no click listener, so this only restores the box's look; the row
			// checks come from checkedPackages.
			selectAllBox.setChecked(selectAllState);
		}
	}
	
	/**
	 * ApkScanner callbacks run on the scanning thread, so each result is sent as a message to the
	 * page's handler instead of touching views.
	 */
	class PackageScanTask extends ApkScanner {
		private Handler handler = null;

		public PackageScanTask(Context _context, Handler handler) {
			super(_context);
			this.handler = handler;
		}

		@Override
		public void onFileFound(String path) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = path;
			handler.sendMessage(msg);
		}

		@Override
		public void onApkFound(ApkInfo apkInfo) {
			if (apkInfo == null)
				return;

			Message msg = new Message();
			msg.what = 0;
			// A separate DecimalFormat keeps the worker thread off sizeFormat, which the UI thread
			// uses, since DecimalFormat is not thread-safe. It uses the same pattern and locale,
			// so the handler can parse the string back.
			DecimalFormat scanFormat = new DecimalFormat(".0", new DecimalFormatSymbols(Locale.US));
			msg.obj = new Object[] { scanFormat.format((double) apkInfo.size / 1048576), apkInfo };
			handler.sendMessage(msg);
		}
	}
}
