/*
 * Shows installed applications, either user apps (mode 0) or system apps (mode 1), as rows with
 * label, icon, total size and cache size, and lets the user open or uninstall each one. startScan
 * reads every package on a background thread and posts one map per app to a Handler, which adds
 * matching rows to appList and a running count and megabyte total. A final message marks the scan
 * finished, shows the spinner and prints the summary. The spinner re-sorts appList by name, total
 * size or cache size. handleActivityResult drops a row, and adjusts the totals, once its package
 * is no longer installed.
 */
package jp.velberia.kmsplus.appManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.usage.StorageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.ListViewBinder;
import jp.velberia.kmsplus.clear.PackageStatsReader;
import jp.velberia.kmsplus.procesManager.ProcessUtil;

public class AppManagerPage extends BasePage {

	/**
	 * Keys of each row map, shared by the scan thread that fills it, the adapter that displays it,
	 * the sort comparators and handleActivityResult.
	 */
	private static final String appNameKey = new String("app_name");
	private static final String packageSizeKey = new String("package_size");
	private static final String appIconKey = new String("app_icon");
	private static final String itemTypeKey = new String("item_type");
	private static final String appSizeKey = new String("app_size_f");
	private static final String packageNameKey = new String("package_name");
	private static final String cacheSizeKey = new String("cache_size");
	private static final String packageSizeDKey = new String("package_size_d");
	private static final String cacheSizeDKey = new String("cache_size_d");

	private ListView listView = null;
	private TextView statusText = null;
	private ArrayList<HashMap<String, Object>> appList = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter = null;
	private PackageStatsReader statsHelper = new PackageStatsReader();
	/**
	 * Compared with each app's item type: 0 lists non-system apps and 1 lists apps flagged
	 * FLAG_SYSTEM.
	 */
	private int mode = 0;

	private Activity activity = null;
	/**
	 * Row map of the app last clicked or uninstalled; handleActivityResult reads it.
	 */
	private HashMap<String, Object> selectedItem = null;

	private View rootView = null;
	private Context context = null;

	/**
	 * False from the start of startScan until its completion message has been handled.
	 */
	private boolean idle = true;
	
	private final String TAG = "AppManager";
	

	public AppManagerPage(Activity activity, int mode) {
		this.activity = activity;
		this.mode = mode;

		// The page builds its whole view in the constructor, so getRootView is usable right after
		// construction.
		rootView = activity.getLayoutInflater().inflate(
				R.layout.activity_app_manager, null);

		context = activity.getBaseContext();

		setupViews();

	}

	private void setupViews() {
		
		// get textview and listview
		listView = (ListView) rootView.findViewById(R.id.activity_app_manager_listview);
		statusText = (TextView) rootView.findViewById(R.id.activity_app_manager_textview);

				
		// get spinner
		List<String> spinnerList= new ArrayList<>();
		spinnerList.add(context.getResources().getString(R.string.appManager_packagename));
		spinnerList.add(context.getResources().getString(R.string.appManager_app_package_size));
		spinnerList.add(context.getResources().getString(R.string.appManager_app_cache_size));
		ArrayAdapter<String> rankingSpinnerAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,spinnerList);
		rankingSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		Spinner rankingSpinner = (Spinner)rootView.findViewById(R.id.activity_app_manager_ranking_spinner);
	        
		rankingSpinner.setAdapter(rankingSpinnerAdapter);
		rankingSpinner.setOnItemSelectedListener(rankingListener);
		        
				
		// Create the SimpleAdapter and its parameters
		String[] valueStrings = { appNameKey, packageSizeKey, cacheSizeKey,
				appIconKey };
		int[] resourceIds = {
				R.id.layout_li_mtt_mbt_rbutton_mttext,
				R.id.layout_li_mtt_mbt_rbutton_mbtext,
				R.id.layout_li_mtt_mbt_rbutton_mctext,
				R.id.layout_li_mtt_mbt_rbutton_limage };

		adapter = new SimpleAdapter(context, appList, R.layout.layout_li_mtt_mbt_rbutton,
				valueStrings, resourceIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = super.getView(position, convertView, parent);
				rowView.setBackgroundResource(R.drawable.list_corner_shape);
				// Rows are recycled, so the tag is reset on every call; the click handlers read
				// the row's map from it.
				rowView.setTag(appList.get(position));
				Button btn = (Button) rowView.findViewById(R.id.layout_li_mtt_mbt_rbutton_button);
				
				if(1 == mode) { // no uninstall button for the system app list
					btn.setVisibility(View.GONE);
				} else {
					btn.setTag(appList.get(position));
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, Object> map = (HashMap<String, Object>) v.getTag();
							String packageName = (String) map.get(packageNameKey);
							// Remembered so handleActivityResult can check whether this package is
							// still installed after the uninstall screen returns.
							selectedItem = map;
							Intent intent = new Intent(Intent.ACTION_DELETE);
							intent.setData(Uri.fromParts("package", packageName, null));
							activity.startActivityForResult(intent, 0);
						}
					});
				}
				
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					@SuppressLint("InlinedApi")
					public void onClick(View v) {
						HashMap<String, Object> map = (HashMap<String, Object>) v.getTag();
						String packageName = (String) map.get(packageNameKey);
						selectedItem = map;
						
						// Uses the same request code 0 as the uninstall button, so
						// handleActivityResult also runs its installed check after this screen
						// returns.
						activity.startActivityForResult(ProcessUtil.getPackageIntent(packageName),0);
					}
				});
				return rowView;
			}
		};
		adapter.setViewBinder(new ListViewBinder());
		listView.setAdapter(adapter);
		decimalFormat = new DecimalFormat(".0");
	}

	public View getRootView() {
		return this.rootView;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only acts if the package has disappeared; a cancelled uninstall leaves the row and
		// totals unchanged.
		if (requestCode == 0 && selectedItem != null) {
			String packageName = (String) selectedItem.get(packageNameKey);
			boolean exist = AntiUtils.isPackageInstalled(context, packageName);
			if (!exist) {
				// appSizeKey holds the size in MB, matching the MB sum kept in totalSize.
				totalSize -= (Double) selectedItem.get(appSizeKey);
				scannedCount--;
				
				if(totalSize <= 0) totalSize = 0;
				if(scannedCount <= 0) scannedCount = 0;
				
				// Below API 26 the summary shows both the count and the MB total; from 26 on it
				// shows only the count.
				if(Build.VERSION.SDK_INT < 26) {
					statusText.setText(String.format(context
							.getString(R.string.strAppManagerScanCompleted),
							scannedCount, totalSize));
				} else {
					statusText.setText(String.format(context
							.getString(R.string.strAppManagerScanCompleted26),
							scannedCount));
				}
				appList.remove(selectedItem);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean isIdle() {
		return idle;
	}

	private int scannedCount = 0;
	/**
	 * Sum in MB of appSizeKey over the listed rows; the local totalSize in the scan loop is a
	 * separate byte count that hides this field.
	 */
	private double totalSize = 0;
	
	@Override
	@SuppressLint("HandlerLeak")
	public void startScan() {
		idle = false;
		
		// Resets the totals and list so a repeated scan does not add to the previous one.
		scannedCount = 0;
		totalSize = 0;
		appList.clear();
		
		// Created on the calling thread and bound to its Looper, so startScan must run on a thread
		// with a Looper, normally the UI thread. All changes to appList and the adapter then
		// happen on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					HashMap<String, Object> info = (HashMap<String, Object>) msg.obj;
					statusText.setText(String.format(context.getString(R.string.processManageScanning), (String) info.get(appNameKey)));
					// The scan posts every app; only those whose type equals mode are counted and
					// listed.
					if (mode == (Integer) info.get(itemTypeKey)) {
						scannedCount++;
						totalSize += (Double) info.get(appSizeKey);
						// Inserted at the front, so until a sort is chosen the most recently
						// scanned app appears first.
						appList.add(0, info);
						adapter.notifyDataSetChanged();
					}
					break;
				}
				
				case 1: {
					Spinner rankingSpinner = (Spinner)rootView.findViewById(R.id.activity_app_manager_ranking_spinner);
					rankingSpinner.setVisibility(View.VISIBLE);
					// Messages arrive in the order sent, so this runs only after every app message
					// has been handled.
					idle = true;
					
					if(Build.VERSION.SDK_INT < 26) {
						statusText.setText(String.format(context
							.getString(R.string.strAppManagerScanCompleted),
							scannedCount, totalSize));
					} else {
						statusText.setText(String.format(context.getString(R.string.strAppManagerScanCompleted26), scannedCount));
					}
					break;					
				}
				default:
					break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				PackageManager pm = context.getPackageManager();
				if(Build.VERSION.SDK_INT >= 24) {
					Log.d(TAG, "get uninstalled packages");
					// GET_UNINSTALLED_PACKAGES also returns apps that were uninstalled but kept
					// their data.
					installedApps =  pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				} else {
					installedApps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				}
				
				for(ApplicationInfo appInfo : installedApps) {
					// Leaves this app itself out of the list.
					if (appInfo.packageName.equals(context.getPackageName()))
						continue;
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(appNameKey, appInfo.loadLabel(pm).toString());
					// 1 when FLAG_SYSTEM is set, otherwise 0, matching the two values of mode.
					int itemType = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 0: 1;
					map.put(itemTypeKey, itemType);
					map.put(appIconKey, pm.getApplicationIcon(appInfo));
					
					double totalSize = 0f;
					double cachesSize = 0f;
					
					//for android O
					if(Build.VERSION.SDK_INT >= 26) {
						StorageStats stats = statsHelper.getStorageStats(context, appInfo.packageName,activity);
						if(AppUtils.hasUsageAccessSettings(context) && AppUtils.hasUsageStats(context)) {
							totalSize = stats.getAppBytes() + stats.getDataBytes();
							Log.d(TAG,String.format("%s, %.2f",appInfo.packageName, totalSize));
							cachesSize = stats.getCacheBytes();
							
						} else {
							totalSize = 0;
							cachesSize = 0;
						}
					} else{
						PackageStats packageStats = statsHelper.getPackageStats(appInfo.packageName, pm);
		
						// Before API 26 the total also includes internal and external cache.
						totalSize = packageStats.codeSize
								+ packageStats.externalCodeSize
								+ packageStats.dataSize
								+ packageStats.externalDataSize
								+ packageStats.cacheSize
								+ packageStats.externalCacheSize;
						
						cachesSize = packageStats.cacheSize + packageStats.externalCacheSize;
						
					}
					
				
					// The app's size in MB, added into the status line's total. For example,
					// 512000 bytes gives 0.49 and 5242880 bytes gives 5.0.
					double totalSize_dis = totalSize/(1024.0*1024.0);
					
					// The raw byte count is kept for sorting; the string form below is for display
					// only.
					map.put(packageSizeDKey, totalSize);
					
					// Sizes under 1 MiB are shown in KB, larger ones in MB. For example, 512000
					// bytes gives "500.00 KB" and 5242880 bytes gives "5.00 MB", after the label
					// string.
					map.put(packageSizeKey,
							(totalSize < 1024.0*1024.0) ? 
									String.format(context.getResources().getString(R.string.appManager_totalsize) + " %.2f KB", totalSize/1024.0)
									:String.format(context.getResources().getString(R.string.appManager_totalsize) + " %.2f MB", totalSize/(1024.0*1024.0)));
					map.put(cacheSizeDKey, cachesSize);
					map.put(cacheSizeKey,
							(cachesSize < 1024.0*1024.0) ? 
									String.format(context.getResources().getString(R.string.appManager_cachesize) + " %.2f KB", cachesSize/1024.0) 
									: String.format(context.getResources().getString(R.string.appManager_cachesize) + " %.2f MB", cachesSize/(1024.0*1024.0)));
					map.put(appSizeKey, totalSize_dis);
					map.put(packageNameKey, appInfo.packageName);

					// Each map is passed to the UI thread whole and not touched again by this
					// thread afterwards.
					Message msg = new Message();
					msg.what = 0;
					msg.obj = map;
					handler.sendMessage(msg);
				}
				
				// Completion message, sent after the loop so it is queued behind every app
				// message.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = null;
				handler.sendMessage(msg);
			}
		}).start();
	}

	List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();
	private DecimalFormat decimalFormat;
	AdapterView.OnItemSelectedListener rankingListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();
			Log.d(TAG, "position: " + String.valueOf(position));
			// Positions follow the spinner entries: 0 name, 1 total size, 2 cache size.
			if(position == 0) {
				Log.d(TAG, "ranking by name");
				
				// Collections.sort is stable, so names that compare equal keep their current
				// relative order.
				Collections.sort(appList, new Comparator() {
					// Returns -1, 0 or 1; names that differ only by case compare as equal.
					public int compareNames(HashMap<String, Object> o1, HashMap<String, Object> o2) {
						String name1 = (String) o1.get(appNameKey);
						String name2 = (String) o2.get(appNameKey);

						if(name1.compareToIgnoreCase(name2) < 0) {
							return -1;
						}
						return name1.compareToIgnoreCase(name2) == 0 ? 0 : 1;
					}
					@Override
					public int compare(Object o1, Object o2) {
						return compareNames((HashMap<String, Object>)o1, (HashMap<String, Object>)o2);
					}
				});
				
			} else if(position == 1) {
				Log.d(TAG, "ranking by package size");
				Collections.sort(appList, new Comparator() {
					public int comparePackageSize(HashMap<String, Object> a,
							HashMap<String, Object> b) {
						double size1 = (double) a.get(packageSizeDKey);
						double size2 = (double) b.get(packageSizeDKey);
						// Largest first: for a at 1000 and b at 3000 bytes this returns 2000, so b
						// sorts before a.
						return (int) size2 - (int) size1;
					}

					@Override
					public int compare(Object o1, Object o2) {
						return comparePackageSize(
								(HashMap<String, Object>) o1,
								(HashMap<String, Object>) o2);
					}

				});
			} else if(position == 2) {
				Log.d(TAG, "ranking by caches size");
				Collections.sort(appList, new Comparator() {
					public int compareCacheSize(HashMap<String, Object> a,
							HashMap<String, Object> b) {
						double size1 = (double) a.get(cacheSizeDKey);
						double size2 = (double) b.get(cacheSizeDKey);
						// Same descending order as the package-size sort, but by raw cache bytes.
						return (int) size2 - (int) size1;
					}

					@Override
					public int compare(Object o1, Object o2) {
						return compareCacheSize(
								(HashMap<String, Object>) o1,
								(HashMap<String, Object>) o2);
					}

				});
				// Logs the total size of the app with the largest cache after the sort.
				if (!appList.isEmpty()) {
					double size1 = (double) appList.get(0).get(packageSizeDKey);
					Log.d("AppManager", "first package size: " + size1);
				}
			} else {
				// Any other position leaves the list unsorted and skips the refresh.
				return;
			}
			// Refers to the page's SimpleAdapter, not the spinner's adapter local above, so the
			// sorted appList is shown.
			AppManagerPage.this.adapter.notifyDataSetChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	};
}
