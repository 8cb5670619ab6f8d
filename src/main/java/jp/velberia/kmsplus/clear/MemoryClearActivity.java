/*
 * Lists running background apps with their memory use and lets the user kill the checked ones.
 * setupHeader builds the list and starts ScanTask. During the scan, ScanCallback posts each app
 * found (what 1) and each progress step (what 2) to the static messageHandler, which calls back
 * into the activity carried in the message map. When the scan ends, onScanDone sorts rows by
 * memory and arms the one-key button, whose click runs killSelected and then showResult. Each row
 * is a shared HashMap whose "checked" entry is written by the row checkbox and read when killing.
 */
package jp.velberia.kmsplus.clear;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.ListViewBinder;

public class MemoryClearActivity extends BaseActivity {
	/**
	 * Adds a checkbox to each SimpleAdapter row and keeps it in step with the row map's "checked"
	 * value in both directions.
	 */
	class ProcessAdapter extends SimpleAdapter{
		
		public ProcessAdapter(Context context,  
                List<? extends Map<String, ?>> data, int resource,  
                String[] from, int[] to) 
		{
			super(context, data, resource, from, to);
		}
		
		@Override  
        public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View v = super.getView(position, convertView, parent);
			v.setBackgroundResource(R.drawable.list_corner_shape);
			CheckBox checkbox = (CheckBox)v.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox);
			checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					HashMap<String, Object> item = (HashMap<String, Object>)buttonView.getTag();
					item.put("checked", isChecked);
				}
			});

			HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
			// The listener is attached and the tag set before setChecked. So when a recycled
			// view's box changes state here, the callback writes into this position's map, not
			// into the map of the row the view showed before.
			checkbox.setTag(item);
			checkbox.setChecked((Boolean)item.get("checked"));
			return v;
		}
	}
	
	/**
	 * Static, so it holds no activity itself. Each message map names its target under "activity".
	 * what 1 adds a scanned row, what 2 moves the progress bar, and other codes only reach the
	 * base handler.
	 */
	private static final Handler messageHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			HashMap<String, Object> m = (HashMap<String, Object>) msg.obj;
			MemoryClearActivity activity = (MemoryClearActivity)m.get("activity");
			switch (msg.what) {
			case 1:
				activity.addItem(m);
				break;
			case 2:
				activity.updateProgress(m);
				break;
			default:break;
			}
			super.handleMessage(msg);
		}
	};
	
	private SimpleAdapter adapter;
	private List<HashMap<String, Object>> processList;
	/**
	 * Megabytes rounded to two decimals, set by onProgress and lowered by killSelected.
	 */
	private float usedMemory;
	private int backgroundCount;
	/**
	 * Set by onPause; shouldContinue hands its negation to the scanner.
	 */
	private boolean paused = false;
	private ScanTask scanTask;
	private final String logTag = "MemoryClearActivity";
	
	/**
	 * Puts the screen in its finished state: the tip shows the kill summary, the button now closes
	 * the activity, and the list is emptied.
	 */
	private void showResult(int backgroundCount, float clearedMemory) {
		String title = String.format("%s:%d %s:%.2f MB",getString(R.string.delete_background_process),backgroundCount, getString(R.string.release_memory), clearedMemory);
		((TextView)findViewById(R.id.activity_memory_clear_tip)).setText(title);
		Button onekeyBtn = (Button)findViewById(R.id.activity_memory_clear_onekey);
		onekeyBtn.setText(R.string.phone_clear_finish);		
		onekeyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish();	}});
		processList.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Wraps total and progress in a map with this activity as target, so the static handler can
	 * route it to updateProgress.
	 */
	private void sendProgress(Handler handler, int total, int progress) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("total", total);
		m.put("progress", progress);
		m.put("activity", this);
		handler.sendMessage(Message.obtain(handler, 2, m));
	}
	
	private void addItem(HashMap<String, Object> item) {
		String title = (String)item.get("title");
		((TextView)findViewById(R.id.activity_memory_clear_tip)).setText(String.format("%s:%s", getString(R.string.anti_scan_starting), title));
		// Adds at the top so the newest scanned app shows first while scanning; onScanDone later
		// replaces this order with a sort.
		processList.add(0, item);
		adapter.notifyDataSetChanged();
	}
	
	private void removeItem(HashMap<String, Object> item) {
		String title = (String)item.get("title");
		((TextView)findViewById(R.id.activity_memory_clear_tip)).setText(String.format("%s:%s", getString(R.string.anti_scan_starting), title));
		// Removes by map equality, so the map passed in must be one of the list's own row maps.
		processList.remove(item);
		adapter.notifyDataSetChanged();
	}
	
	private void updateProgress(HashMap<String, Object> item) {
		int total = (Integer)item.get("total");
		int progress = (Integer)item.get("progress");
		ProgressBar pb = (ProgressBar)findViewById(R.id.activity_memory_clear_progressbar); 
		// Max is set before progress because ProgressBar clamps progress to the current max.
		pb.setMax(total);
		pb.setProgress(progress);
	}
		
	private void setupHeader() {
		Log.d(logTag, "init");
		processList = new ArrayList<HashMap<String, Object>>();
		adapter = new ProcessAdapter(getBaseContext(), processList, R.layout.layout_li_mtt_mbt_rcheckbox,
				new String[]{"icon","title", "detail"},
				new int[]{R.id.layout_li_mtt_mbt_rcheckbox_limage,R.id.layout_li_mtt_mbt_rcheckbox_mttext, R.id.layout_li_mtt_mbt_rcheckbox_mbtext});
		adapter.setViewBinder(new ListViewBinder());
		ListView appList = (ListView)findViewById(R.id.activity_memory_clear_apps);
		appList.setAdapter(adapter);
		appList.setSelector(R.drawable.list_corner_shape);
		// ScanTask is created with the base context and the shared static handler, so scan
		// messages reach the activity only through the map's "activity" entry.
		scanTask = new ScanTask(getBaseContext(), messageHandler);
		scanTask.execute();
	}
	
	/**
	 * Runs from onPreExecute on the UI thread. The button's listener is removed so a tap during
	 * the scan does nothing.
	 */
	private void onScanStart() {
		findViewById(R.id.activity_memory_clear).setVisibility(View.VISIBLE);
		Button onekeyBtn = (Button)findViewById(R.id.activity_memory_clear_onekey);
		onekeyBtn.setText(R.string.phone_clear_scanning);
		onekeyBtn.setOnClickListener(null);
		showProgressBar();
		processList.clear();
	}
	
	private void onScanDone() {
		String title = String.format("%s:%d %s:%.2f MB", getString(R.string.background_process_num), backgroundCount, getString(R.string.used_mem_size), usedMemory);
		((TextView)findViewById(R.id.activity_memory_clear_tip)).setText(title);
		if (!processList.isEmpty()) {
			// Sorts by "memsize", descending. For example, rows of 100 and 300 end up as 300 then
			// 100.
			Collections.sort(processList, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> lhs,
						HashMap<String, Object> rhs) {
					return ((Long)rhs.get("memsize")).compareTo((Long)lhs.get("memsize"));
				}
			});
		}
		adapter.notifyDataSetChanged();
		Button onekeyBtn = (Button)findViewById(R.id.activity_memory_clear_onekey);
		onekeyBtn.setText(R.string.phone_clear_onekey);
		onekeyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<HashMap<String, Object>> selapplist = new ArrayList<HashMap<String, Object>>(processList);
				boolean hasCheckedItem=false;
				for(HashMap<String, Object> mapnow:processList){
					// One checked row is enough; the loop stops at the first.
					if((Boolean)mapnow.get("checked")){hasCheckedItem=true;break;}
				}
				if(hasCheckedItem){killSelected();}else{//在无选择处toast
		            Toast.makeText(getBaseContext(), R.string.memoryClearEmpty, Toast.LENGTH_SHORT).show();
				}
			}});
		hideProgressBar();
	}
	
	private void showProgressBar() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.activity_memory_clear_progressbar);
		pb.setMax(0);
		pb.setProgress(0);
		pb.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressBar() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.activity_memory_clear_progressbar);
		pb.setVisibility(View.GONE);
	}
	
	/**
	 * Kills each checked package on the UI thread, adds up its "memsize", drops its row and
	 * finally reports the totals.
	 */
	private void killSelected() {
		showProgressBar();
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		float releasedMemory = 0;
		long clearedBytes = 0;
		int count = adapter.getCount();
		int removedCount = 0;
		// Iterates a copy, because removeItem shrinks processList and would shift the indexes.
		// count is read from the adapter before any removal.
		ArrayList<HashMap<String, Object>> applist = new ArrayList<HashMap<String, Object>>(processList);		
		for(int i = 0; i < count; i++) {
			HashMap<String, Object> item = applist.get(i);
			if ((Boolean)item.get("checked")) {
				String packageName = (String)item.get("packagename");
				try {
					am.killBackgroundProcesses(packageName);
					// The memory is only counted after killBackgroundProcesses returns. A package
					// whose kill throws keeps its row and adds nothing.
					releasedMemory += (Long)item.get("memsize");
					clearedBytes += (Long)item.get("memsize");
					removeItem(item);
					removedCount += 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Progress is posted only for checked rows, with count as the maximum.
				sendProgress(messageHandler, count, i);
			}
		}
		AppLogAlarm.addCleanedSpace(this, clearedBytes * 1024);
		// Example: checked rows of 51200 and 20480 give 71680, which becomes 70.00 here and is
		// shown as MB. Meanwhile 71680 × 1024 was passed to addCleanedSpace.
		releasedMemory /= 1024.0f;
		backgroundCount -= removedCount;
		usedMemory -= releasedMemory;
		showResult(removedCount, releasedMemory);
		hideProgressBar();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.phone_clear_memory);
		setContentLayout(R.layout.activity_memory_clear);
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because it looks up list and button views by id in the content
		// layout.
		setupHeader();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	/**
	 * Turns scanner callbacks made during scanProcesses on the background thread into handler
	 * messages for the UI thread.
	 */
	class ScanCallback extends ProcessScanner {
		private Handler handler;
		private List<HashMap<String, Object>> results;
		
		public ScanCallback(Handler handler, ScanTask task) {
			this.handler = handler;
			this.results = new ArrayList<HashMap<String, Object>>();
		}
		
		@Override
		protected void onProgress(AppItem appItem, int availMemory, int backgroundCount) {
			Log.d(logTag, String.format("MemoryClearActivity totalMemory %d, background %d", availMemory, backgroundCount));
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("icon", appItem.icon);
			m.put("title", appItem.label);
			m.put("packagename", appItem.packageName);
			// Rows start checked, so the one-key button kills every listed app unless the user
			// unticks some.
			m.put("checked", true);
			m.put("memsize", appItem.memoryBytes);
			// Example: a memoryBytes of 51200 gives 50.0, shown as "50.0MB" in the row detail.
			Float usageMemory=appItem.memoryBytes / 1024.0f;
			usageMemory=AntiUtils.round(usageMemory,2);
			m.put("detail", getString(R.string.phone_use_memory) + ":" + usageMemory.toString()+ "MB");
			m.put("activity", MemoryClearActivity.this);
			// These activity fields are written from the scan thread and read later in onScanDone
			// on the UI thread.
			usedMemory =AntiUtils.round(availMemory / 1024.0f,2);			
			MemoryClearActivity.this.backgroundCount = backgroundCount;
			handler.sendMessage(Message.obtain(handler, 1, m));
			results.add(m);
		}
		
		@Override
		protected boolean shouldContinue(int total, int progress) {
			sendProgress(handler, total, progress);
			// Each step also posts progress. The result turns false once onPause has set paused.
			return !paused;
		}
	}
	
	/**
	 * Runs the process scan off the UI thread: onPreExecute calls onScanStart, doInBackground
	 * calls scanProcesses, and onPostExecute calls onScanDone.
	 */
	class ScanTask extends AsyncTask<Void, Integer, Void> {
		private Context context;
		private ScanCallback callback;
		public ScanTask(Context context, Handler handler) {
			this.context = context;
			this.callback = new ScanCallback(handler, this);
		}
				
		protected Void scanInBackground(Void... params) {
			callback.scanProcesses(context);
			return null;
		}
		
		protected void onResult(Void result) {
			// Reached from onPostExecute, so onScanDone runs on the UI thread after the scan
			// returns.
			onScanDone();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			onScanStart();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) { return scanInBackground(params); }

		@Override
		protected void onPostExecute(Void result) { onResult(result); }	
	}
}
