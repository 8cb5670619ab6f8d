/*
 * Shows the phone-cleaning menu: each row opens a cleaning screen and can show its own detail text
 * and progress bar. Which rows appear depends on the Android API level. The static messageHandler
 * updates a row by its adapter position (message key "item"), or runs clipboard clearing or
 * resolver loading for the activity carried in the message. Each row map holds a ProgressValue
 * that EntryAdapter copies into the row's bar on every redraw. onPause stops any CleanTask through
 * its worker.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.BaseActivity;

public class PhoneClearMainActivity extends BaseActivity {	
	/**
	 * Adds a per-row progress bar, filled from the row map's "progress" entry, to the plain
	 * SimpleAdapter binding.
	 */
	class EntryAdapter extends SimpleAdapter {
		
		public EntryAdapter(Context context, List<? extends Map<String, ?>> data, int resource,  
                String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View v = super.getView(position, convertView, parent);
			HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);			
			ProgressValue value = (ProgressValue)item.get("progress");
			ProgressBar pb = (ProgressBar)v.findViewById(R.id.layout_progressbar);
			// Max is set first because ProgressBar clamps progress to the current max.
			pb.setMax(value.max);
			pb.setProgress(value.progress);
			return v;
		}
	}
	
	/**
	 * Max and position of one row's bar. updateProgress swaps in a new instance rather than
	 * editing it.
	 */
	class ProgressValue {
		int max;
		int progress;
		
		public ProgressValue(int max, int progress) {
			this.max = max;
			this.progress = progress;
		}
	}
	
	/**
	 * Static, so every message must carry the target activity under "activity". Codes 1 and 2 edit
	 * a row; codes 3 and 4 hand the activity to ClipboardCleaner or ResolverHolder.
	 */
	private static Handler messageHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			HashMap<String, Object> m = (HashMap<String, Object>) msg.obj;
			PhoneClearMainActivity activity = 
					(PhoneClearMainActivity)m.get("activity");
			switch (msg.what) {
			case 1:
				activity.updateDetail(m);
				break;
			case 2:
				activity.updateProgress(m);
				break;
			case 3:
				new ClipboardCleaner(activity).clearClipboard();
				break;
			case 4:
				new ResolverHolder(activity).loadResolver();
				break;
			}
			super.handleMessage(msg);
		}
	};
		
	private SimpleAdapter adapter;
	private CleanTask cleanTask;
	
	/**
	 * Row keys: "icon", "title", "detail" and "right" feed the layout views; "progress" feeds
	 * EntryAdapter, and "intent" is read on click.
	 */
	private void addEntry(ArrayList<HashMap<String, Object>> list, int iconResId, int titleId, int tipId, Intent intent) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("progress", new ProgressValue(0, 0));
		map.put("icon", iconResId);
		map.put("title", getString(titleId));
		map.put("detail", getString(tipId));
		map.put("right", R.drawable.arrow_right);
        map.put("intent", intent);
        list.add(map);
	}
	
	private void updateDetail(HashMap<String, Object> m) {
        // Row edits happen only below API 24; on newer systems the message is read for its target
        // and otherwise ignored.
        if(Build.VERSION.SDK_INT<24) {
            int item = (Integer) m.get("item");
            HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(item);
            map.put("detail", (String) m.get("detail"));
            adapter.notifyDataSetChanged();
        }
	}
	
	private void updateProgress(HashMap<String, Object> m) {
        if(Build.VERSION.SDK_INT<24) {
            int item = (Integer) m.get("item");
            int maxProgress = (Integer) m.get("maxProgress");
            int curProgress = (Integer) m.get("curProgress");
            HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(item);
            map.put("progress", new ProgressValue(maxProgress, curProgress));
            adapter.notifyDataSetChanged();
        }
	}

    private void setupHeader() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // The row set depends on the API level. At 21 or below there are four rows, at 22–23 three
        // (memory, big file, download), and at 24 or above only big file and download. A message's
        // "item" index therefore refers to different rows on different versions.
        if(Build.VERSION.SDK_INT<24) {
            addEntry(list, R.drawable.clean_cache_icon_pressed,
                    R.string.phone_clear_memory,
                    R.string.phone_clear_memory_explain,
                    new Intent(getBaseContext(), MemoryClearActivity.class));
        }

        if(Build.VERSION.SDK_INT<=21) {
            addEntry(list, R.drawable.clean_sdcard_icon_pressed,
                    R.string.phone_clear_shit,
                    R.string.phone_clear_shit_explain,
                    new Intent(getBaseContext(), ShitFileClearActivity.class));
        }

        addEntry(list, R.drawable.clean_sdcard_icon_pressed,
                R.string.clear_big_file,
                R.string.phone_clear_bigfile_explain,
                new Intent(getBaseContext(), StorageBigFileClearActivity.class));
		addEntry(list, R.drawable.clean_history_icon_pressed,
				R.string.clear_download_file, 
				R.string.phone_clear_downloadfile_explain,
                new Intent(getBaseContext(), DownloadFileClearActivity.class));

		adapter = new EntryAdapter(getBaseContext(), list, R.layout.layout_li_mtt_mbt_ri, 
			new String[]{"icon", "title", "detail", "right"},
			new int[]{R.id.layout_li_mtt_mbt_ri_limage, 
			          R.id.layout_li_mtt_mbt_ri_mttext, R.id.layout_li_mtt_mbt_ri_mbtext, 
			          R.id.layout_li_mtt_mbt_ri_rimage});
		ListView entryList = (ListView)findViewById(R.id.activity_phone_clear_main_listview);
		entryList.setAdapter(adapter);
		entryList.setSelector(R.drawable.list_corner_shape);
		entryList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView,
					View view, int position, long id) {				
				// Each row carries its own Intent, so a click only needs the row map at that
				// position.
				Intent intent = (Intent)((HashMap<String, Object>)parentView.getItemAtPosition(position)).get("intent");
				if (intent != null) {
					PhoneClearMainActivity.this.startActivity(intent);
				}
			}});
	}
	
	private void onTaskStart() {
	}
	
	private void onTaskEnd() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.title_activity_phone_clear_main);
		setContentLayout(R.layout.activity_phone_clear_main);
		super.onCreate(savedInstanceState);		
		setupHeader();
	}
	
	class CleanTask extends AsyncTask<Void, Integer, Void> {
		PhoneClearMainActivity activity;
		private CleanWorker worker;
		
		protected Void runInBackground(Void... params) {			
			worker.clean();
			return null;
		}
		
		/**
		 * Tolerates a task whose worker was never set.
		 */
		public void cancelTask() {
			if(worker != null){
				worker.stop();
			}
		}
		
		protected void onTaskDone(Void result) {
			activity.onTaskEnd();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			activity.onTaskStart();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) { return runInBackground(params); }

		@Override
		protected void onPostExecute(Void result) { onTaskDone(result); }	
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cleanTask != null) {
			// Cleared after cancelling so a later onPause does not stop the same task again.
			cleanTask.cancelTask();
			cleanTask = null;
		}
	}
}
