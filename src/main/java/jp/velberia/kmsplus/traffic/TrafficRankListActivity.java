/*
 * Shows a list of apps ranked by their mobile traffic for today or for this month, lets the user
 * switch period from a drop-down menu, and opens an app when its row is tapped. On start, a
 * background task fetches the per-app traffic map from TrafficDefenseManager and passes it to the
 * UI thread through a progress update. There showRankList rebuilds the shared rankList, sorts it
 * and notifies the adapter that was built in onCreate. The mode field, set from the popup menu,
 * decides which traffic figure is shown; changing it starts a new load only when no task is
 * running. onStop flags the running task so that a result arriving later is ignored.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.procesManager.ProcessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrafficRankListActivity extends BaseActivity {
	/**
	 * Period codes are stored in mode and in the popup items' "flag" entries; the popup offers
	 * only DAY_TYPE and MONTH_TYPE.
	 */
	private static int			DAY_TYPE		= 1;
	private static int			MONTH_TYPE		= 2;
	private static int			HOUR_TYPE		= 3;
	private final String		tag				= "TrafficRankListActivity";
	private ArrayList<HashMap<String, Object>>	rankList;
	private LoadTrafficTask		loadTask;
	private PopupWindow			popupWindow;
	private int					mode			= DAY_TYPE;
	private SimpleAdapter		adapter;

	/**
	 * Values are treated as kilobytes. Above 1024 they are divided by 1024 and get an "M" suffix,
	 * so 2048.0 becomes "2.00M", while 512.5 becomes "512.50KB" and exactly 1024 stays in KB.
	 * Locale.US keeps the decimal separator a dot.
	 */
	private String formatTraffic(double traffic) {
		String str;
		if (traffic > 1024) {
			str = String.format(Locale.US, "%.2fM", traffic / 1024d);
		} else {
			str = String.format(Locale.US, "%.2fKB", traffic);
		}
		return str;
	}

	/**
	 * Binds the icon and traffic columns itself and returns false for anything else, so
	 * SimpleAdapter applies its default binding, which is how the app name text is set.
	 */
	class TrafficViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if (data instanceof Drawable && view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				Drawable icon = (Drawable) data;
				iv.setImageDrawable(icon);
			} else if (data instanceof Double && view instanceof TextView) {
				TextView tv = (TextView) view;
				double traffic = (Double) data;
				tv.setText(formatTraffic(traffic));
				// Nonzero rows get the light small style and zero rows the plain small style; both
				// branches set a style because recycled row views would otherwise keep the
				// previous item's style.
				if (traffic != 0) {
					// The setTextAppearance form that takes a context is the only one available
					// before API 23.
					if (Build.VERSION.SDK_INT < 23) {
						tv.setTextAppearance(getBaseContext(), R.style.myTextApprearence_small_light);
					} else {
						tv.setTextAppearance(R.style.myTextApprearence_small_light);
					}
				} else {
					if (Build.VERSION.SDK_INT < 23) {
						tv.setTextAppearance(getBaseContext(), R.style.myTextApprearence_small);
					} else {
						tv.setTextAppearance(R.style.myTextApprearence_small);
					}
				}
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Rebuilds rankList from the map's records, sorts it by the selected period's traffic and
	 * refreshes the adapter. It must run on the UI thread because it touches views and the
	 * adapter's backing list; a null or empty map shows the no-data hint and leaves the list
	 * untouched.
	 */
	private void showRankList(HashMap<String, TrafficRecord> map) {
		TextView textLoading = (TextView) findViewById(R.id.traffic_ranklist_load_pregress);
		// Nothing to rank: show the hint text instead.
		if (map == null || map.isEmpty()) {
			textLoading.setText(R.string.no_traffic_ranklist);
			textLoading.setVisibility(View.VISIBLE);
			return;
		}
		textLoading.setVisibility(View.GONE);

		// The label lives inside the included tip-show layout, so it is looked up within that
		// container.
		TextView tip = (TextView) findViewById(R.id.traffic_ranklist_tipshow).findViewById(R.id.layout_ltext_rimage_ltext);

		// Time mode main view.
		if (mode == DAY_TYPE) {
			tip.setText(getString(R.string.today));
		} else if (mode == MONTH_TYPE) {
			tip.setText(getString(R.string.month));
		} else {
		}

		// insert it into listView.
		PackageManager pm = getPackageManager();
		rankList.clear();
		for (String name : map.keySet()) {
			TrafficRecord record = map.get(name);
			// load app icon.
			Drawable icon;
			
			// This default installed-app icon is kept when the package lookup fails; the
			// activity's getDrawable(int) exists only from API 21.
			if(Build.VERSION.SDK_INT >= 21){
				icon = getDrawable(R.drawable.appmgr_installed);
			} else {
				icon = getResources().getDrawable(R.drawable.appmgr_installed);
			}
			String packageName = "";
			// If the package is not installed, the default icon stays and packageName stays empty,
			// which the item click listener treats as "app does not exist".
			try {
				icon = pm.getApplicationIcon(record.packageName);
				packageName = record.packageName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// load traffic.
			double total = 0d;
			// Only mobile (3G) traffic is ranked; any mode other than day or month leaves total at
			// 0.
			if (mode == DAY_TYPE) {
				total = record.today3gTraffic;
			} else if (mode == MONTH_TYPE) {
				total = record.month3gTraffic;
			} else {
			}

			HashMap<String, Object> element = new HashMap<String, Object>();
			element.put("appIcon", icon);
			element.put("appName", record.appName);
			element.put("packageName", packageName);
			element.put("3gtraffic", total);

			rankList.add(element);
		}
		// Sort the list.
		Collections.sort(rankList, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return ((Double) rhs.get("3gtraffic")).compareTo((Double) lhs.get("3gtraffic"));
			}
		});
		// rankList is the same list instance the adapter was built with, so clearing and refilling
		// it in place and then notifying is enough to redraw.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the traffic map off the UI thread and publishes it once, so that showRankList
	 * receives it on the UI thread.
	 */
	class LoadTrafficTask extends AsyncTask<Void, Object, Void> {
		private Context	context;
		/**
		 * Set by cancel(), which onStop calls; it only stops onProgressUpdate from displaying the
		 * result and does not stop the background fetch.
		 */
		private boolean	cancelled	= false;
		private boolean	firstUpdate	= true;

		public LoadTrafficTask(Context c) {
			context = c;
		}

		protected Void loadTraffic(Void... params) {
			long begin = System.currentTimeMillis();
			HashMap<String, TrafficRecord> trafficInfo = TrafficDefenseManager.getInstance(context).getAppTrafficMap();
			// The map goes out through onProgressUpdate rather than as the task result, and the
			// return value is null.
			publishProgress(trafficInfo);
			long end = System.currentTimeMillis();
			long cost = end - begin;
			Log.d("timecost", "load " + String.valueOf(cost));
			return null;
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Clearing loadTask lets the next onStart or period change start a new load; onPostExecute
		 * runs on the UI thread, the same thread as those callers.
		 */
		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);
			loadTask = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadTraffic(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading indicator is shown before the fetch starts, and the first progress
			// update hides it.
			showLoading();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Once onStop has flagged the task, its result is dropped instead of being drawn.
			if (cancelled) {
				return;
			}
			if (firstUpdate) {
				hideLoading();
				firstUpdate = false;
			}
			long begin = System.currentTimeMillis();
			// values[0] is the map published by loadTraffic.
			showRankList((HashMap<String, TrafficRecord>) values[0]);
			long end = System.currentTimeMillis();
			long cost = end - begin;
			Log.d("timecost", "show " + String.valueOf(cost));
		}

	}

	/**
	 * set up the rank list view & adapter and add listener.
	 */
	@SuppressLint("InlinedApi")
	private void setupHeader() {
		// Initialize list view & adapter.
		rankList = new ArrayList<HashMap<String, Object>>();
		// The three keys map in order to the icon, name and traffic views; TrafficViewBinder turns
		// the Drawable and Double values into view content.
		adapter = new SimpleAdapter(getBaseContext(), rankList, R.layout.layout_limage_mtext_rtext, new String[] { "appIcon", "appName", "3gtraffic" }, new int[] {
				R.id.layout_limage_mtext_rtext_limage, R.id.layout_limage_mtext_rtext_mtext, R.id.layout_limage_mtext_rtext_rtext });
		adapter.setViewBinder(new TrafficViewBinder());
		ListView listView = (ListView) findViewById(R.id.traffic_ranklist_listview);
		listView.setAdapter(adapter);
		listView.setSelector(R.drawable.list_corner_shape);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				String packageName = (String) item.get("packageName");
				
				// The stored packageName is empty when showRankList could not find the app, so a
				// toast is shown instead of an attempt to launch it.
				if (TextUtils.isEmpty(packageName)) {
					showToastRes(R.string.app_no_exist);
					return;
				}
				// A failure to build or start the launch intent is only logged, so tapping a row
				// never propagates an exception out of the listener.
				try {
					Intent intent = ProcessUtil.getPackageIntent(packageName);

					startActivity(intent);
				} catch (Exception e) {
					Log.d(tag, String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds a drop-down under the tip view offering Today and Month, with each row carrying its
	 * period code under "flag".
	 */
	private void showPopupMenu(View v) {

		// 装载数据源的list
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("name", getString(R.string.today));
		hashMap.put("flag", DAY_TYPE);
		list.add(hashMap);

		hashMap = new HashMap<String, Object>();
		hashMap.put("name", getString(R.string.month));
		hashMap.put("flag", MONTH_TYPE);
		list.add(hashMap);
		// 1. 初始化弹出窗体的内容

		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.layout_text, new String[] { "name" }, new int[] { R.id.layout_text });
		View layoutView = getLayoutInflater().inflate(R.layout.layout_popmenu, null);
		final ListView listView = (ListView) layoutView.findViewById(R.id.layout_popmenu_listview);
		listView.setAdapter(adapter); // 为listview设置adapter

		// 2.新建一个弹出窗体, 设置它的大小及其它属性
		popupWindow = new PopupWindow(layoutView, v.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
		popupWindow.setFocusable(true); // 取得焦点
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v); // 显示弹出窗体，无偏移量

		// 4. 为listview enter key down up敲击事件设置listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss(); // 响应列表项的点击事件之后让弹出窗口消失

				HashMap<String, Object> item = (HashMap<String, Object>) listView.getItemAtPosition(position);
				int flag = (Integer) item.get("flag");
				// Picking the period already shown does nothing. Otherwise mode changes and a load
				// starts, and showRankList reads the new mode when that load displays; if a load
				// is already running, no new load is started.
				if (flag != mode) {
					mode = flag;
					if (loadTask == null) {
						loadTask = new LoadTrafficTask(getBaseContext());
						loadTask.execute();
					}
				}
			}
		});

		// 5. 为整个PopWindow设置一个dismiss时间监听
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// 当PopWindow消失时调用此方法
			@Override
			public void onDismiss() {
				// Resets the caret to the expand arrow whenever the menu closes, whether by a
				// choice or by an outside touch; the click handler switched it to collapse when
				// the menu opened.
				View container = findViewById(R.id.traffic_ranklist_tipshow);
				ImageView caret = (ImageView) container.findViewById(R.id.layout_ltext_rimage_rimage);
				caret.setBackgroundResource(R.drawable.navigation_expand);
			}
		});

	}

	/**
	 * Gives press feedback on the tip bar: light blue on down and near-white on up or cancel;
	 * other actions, such as move, return without changing the color.
	 */
	private View.OnTouchListener	touchListener2	= new View.OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
													String color = "";
													if (event.getAction() == MotionEvent.ACTION_DOWN) {
														color = "#80D2ED";
													} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
														color = "#F5FFFA";
													} else {
														return false;
													}
													v.setBackgroundColor(Color.parseColor(color));
													// Return false so the click listener still gets the event.
													return false;
												}
											};

	/**
	 * Init the tip show at the top of traffic ranking app list activity.<br />
	 * It is a layout actually.
	 */
	private void initTipView() {
		View container = findViewById(R.id.traffic_ranklist_tipshow);
		TextView mainName = (TextView) container.findViewById(R.id.layout_ltext_rimage_ltext);
		// Starts at Today to match mode's initial DAY_TYPE.
		mainName.setText(getString(R.string.today));

		ImageView caret = (ImageView) container.findViewById(R.id.layout_ltext_rimage_rimage);
		caret.setBackgroundResource(R.drawable.navigation_expand);

		container.setOnTouchListener(touchListener2);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View mainView = v.findViewById(R.id.layout_ltext_rimage_rimage);
				mainView.setBackgroundResource(R.drawable.navigation_collapse);
				showPopupMenu(v);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.traffic_defense_app_ranklist);
		setContentLayout(R.layout.activity_traffic_ranklist);

		super.onCreate(savedInstanceState);

		// Set up the rank list.
		setupHeader();

		initTipView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only one load is started while loadTask is set; onStop clears it, so each return to the
		// foreground reloads the map.
		if (loadTask == null) {
			loadTask = new LoadTrafficTask(this);
			loadTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The task is flagged rather than interrupted, so its result is dropped, and clearing
		// loadTask lets the next onStart begin a fresh load.
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}
	}
}
