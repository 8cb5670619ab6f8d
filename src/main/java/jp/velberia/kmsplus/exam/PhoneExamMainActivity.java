/*
 * Runs a phone check screen: when the window first gains focus, a ScanTask checks each ExamItem in
 * turn on a background thread and shows its scanning and result views, and any item left in state
 * 2 or 3 turns the bottom button into an optimize action. OptimizeTask then calls onItemClick on
 * just those items and recomputes the button. The same button chooses by its tag between stop,
 * optimize and finish. After each run and after setup screens return, the worst item state is
 * saved through ExamStateStore, while ExamMessageHandler carries progress from the items back to
 * the UI thread.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.ProtectionPromptDialog;
import jp.velberia.kmsplus.anti.ScanEntry;
import jp.velberia.kmsplus.burglar.BurglarOpenSet2Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet3Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet4Activity;

public class PhoneExamMainActivity extends BaseActivity {
	private ExamListAdapter examAdapter;
	private ScanTask scanTask;
	private OptimizeTask optimizeTask;
	private ExamMessageHandler messageHandler;
	private ListView listView;
	private boolean needsOptimize = false;
	private boolean isOptimizing = false;
	private boolean started = false;

	private ArrayList<ExamItem> items = new ArrayList<ExamItem>();

	/**
	 * Handles messages posted to the handler passed to each item's startCheck, holding the
	 * activity weakly so queued messages don't keep it alive.
	 */
	public static class ExamMessageHandler extends Handler {
		WeakReference<Context> activityRef;
		public ExamMessageHandler(Context activity) {
			activityRef = new WeakReference<Context>(activity);
		};
		
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Code 3 carries a ScanEntry in obj, the max in arg1 and the progress in arg2, all
			// applied to the last list item.
			case 3:
				ScanEntry entry = (ScanEntry)msg.obj;
				((PhoneExamMainActivity)activityRef.get()).updateItemStatus(entry.appName, 
						msg.arg1, msg.arg2);
				break;
			case 6:
				((PhoneExamMainActivity)activityRef.get()).setupHeader();
				break;
			// Code 11 carries a map whose item key holds the ExamItem and whose arg1 key holds the
			// text passed to its onScanProgress.
			case 11:
				HashMap<String, Object> data = (HashMap<String, Object>)msg.obj;
				ExamItem item = (ExamItem)data.get("item");
				item.onScanProgress((String)data.get("arg1"));
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title and layout are set before super.onCreate so they are in place when the base
        // activity's creation runs.
        setTitleRes(R.string.title_phone_exam);
        setContentLayout(R.layout.activity_phone_exam_main);
        super.onCreate(savedInstanceState);
        messageHandler = new ExamMessageHandler(this);
        
        initViews();
	}

	private void updateItemStatus(String key,
			int max, int progress) {
		DangerAppExamItem item = (DangerAppExamItem)items.get(items.size()-1);
		item.max = max;
		item.progress = progress;
		item.onScanProgress(key);
	}
	
	protected void onStop() {
		super.onStop();
		// A running scan is always cancelled when the screen stops, while an optimize run is left
		// going once it has started, because isOptimizing turns true in its onPreExecute.
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
		
		if (optimizeTask != null && !isOptimizing) {
			optimizeTask.cancel();
			optimizeTask = null;
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// started makes the scan run once per activity instance, even though focus comes back
			// after every dialog or child screen.
			if (!started) {
				started = true;
				if (scanTask == null)
					scanTask = new ScanTask();
				scanTask.execute(messageHandler);
			}
		}
	}
	
    
    private void setupHeader() {
    	ProtectionPromptDialog dialog = new ProtectionPromptDialog(this);
    	dialog.show();
	}
    
    private void initViews() {		
    	items.add(new AppInstallDefenseItem(getBaseContext()));
    	// The background app item is added only outside edition 216 and below Android 6.0 (M).
    	if(!EditionConfig.isEdition216() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    		items.add(new BackgroundAppExamItem(getBaseContext()));
    	// kept last: updateItemStatus reads the last item
    	items.add(new DangerAppExamItem(this));
    	examAdapter = new ExamListAdapter(getBaseContext());
    	examAdapter.setItems(items);
		listView = (ListView)findViewById(R.id.phone_exam_list);
		listView.setAdapter(examAdapter);
		listView.setSelector(R.drawable.list_corner_shape);
		
		Button handleButton = (Button)findViewById(R.id.phone_exam_handle_button);
		handleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag set by showStopButton, showFinishButton or onOptimizeFinished selects
				// the action for this click.
				String tag = (String)v.getTag();
				if (tag.equals("stop")) {
					Log.d("phone_exam", "stop");
					if (scanTask != null) {
						scanTask.cancel();
						scanTask = null;
					}
					if (optimizeTask != null) {
						optimizeTask.cancel();
						optimizeTask = null;
					}
				} else if (tag.equals("optimize")) {
					Log.d("phone_exam", "optimize");
					// A second optimize click while a run is in progress does nothing.
					if (optimizeTask == null) {
						optimizeTask = new OptimizeTask();
						optimizeTask.execute();
					}
				} else if (tag.equals("health")) {
					finish();
				}
			}
		});
		// The protection dialog is shown at start when AntiUtils.checkProtection returns false.
		if(!AntiUtils.checkProtection(this)){
			setupHeader();
		}
	}
    
    class ScanTask extends AsyncTask<Handler, Object, Void> {
    	private boolean cancelled = false;
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showStopButton();
		}
    	@Override
		protected Void doInBackground(Handler... params) {
			// Runs on the background thread; the cancelled flag is checked only between items, so
			// the item being checked is stopped only through its own cancel.
			for (final ExamItem item : items) {
				if (cancelled)
					break;
				item.reset();
				publishProgress("start", item);
				// publishProgress posts to the UI thread; the 100 ms pause comes between that
				// start update and the check itself.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				item.startCheck(params[0]);
				publishProgress("end", item);
				
				// States 2 and 3 mark the item as needing optimization; the flag is never reset
				// here, only by onOptimizeFinished.
				switch(item.getState()) {
				case 2:
				case 3:
					if (!needsOptimize)
						needsOptimize = true;
					break;
				}
			}
			return null;
		}
    	
    	/**
    	 * Sets the flag for the loop and asks every item, including ones already checked, to
    	 * cancel.
    	 */
    	public void cancel() {
    		this.cancelled = true;
    		Iterator<ExamItem> it = items.iterator();
    		while (it.hasNext()) {
    			it.next().cancel();
    		}
    	}
    	
    	protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			String status = (String)values[0];
			ExamItem item = (ExamItem)values[1];
			if (status.equals("start"))
				item.showScanning();
			else if (status.equals("end"))
				item.showResult();
		}
    	
    	/**
    	 * Runs on the UI thread after the loop, also after a cancel, so the finish button and
    	 * saved state reflect the items checked so far.
    	 */
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		showFinishButton();
    		refreshStatusNotification();
    	}
    }
    
    private void showStopButton() {
    	Button btn = (Button)findViewById(R.id.phone_exam_handle_button);

    	btn.setVisibility(View.VISIBLE);
    	btn.setText(R.string.stop);
    	btn.setTag("stop");
	}
    
    private void showFinishButton() {
    	Button btn = (Button)findViewById(R.id.phone_exam_handle_button);
    	int backgroundResId;
    	if (needsOptimize) {
    		btn.setText(R.string.phone_exam_optimize);
    		btn.setTag("optimize");
			backgroundResId = R.drawable.circle_button_background_red;
    	} else {
    		btn.setText(R.string.phone_exam_finish);
    		btn.setTag("health");
			backgroundResId = R.drawable.circle_button_background_blue;
    	}
		btn.setBackgroundResource(backgroundResId);
		// Clearing scanTask leaves a later onStop or stop click nothing to cancel; started stays
		// true, so no new scan begins.
		scanTask = null;
    	examAdapter.notifyDataSetChanged();
    }
    
    class OptimizeTask extends AsyncTask<Void, Object, Void> {
    	private boolean cancelled = false;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		startOptimizeUi();
    	}
    	
    	@Override
		protected Void doInBackground(Void... params) {
			Iterator<ExamItem> it = items.iterator();
			while(it.hasNext()) {
				if (cancelled)
					break;
				ExamItem item = it.next();
				// Every item has its scanning view cleared, even the ones skipped below.
				item.clearScanning();
				int state = item.getState();
				if (state != 2 && state != 3)
					continue;
				publishProgress("start", item);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// onItemClick is the item's own action, called here on the background thread; for
				// example AppInstallDefenseItem writes its preference and moves to state 1.
				item.onItemClick();
				
				publishProgress("end", item);
			}
			return null;
		}
    	
    	/**
    	 * Unlike ScanTask.cancel this only stops the loop between items and does not cancel the
    	 * items themselves.
    	 */
    	public void cancel() {
    		this.cancelled = true;
    	}
    	
    	protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			String status = (String)values[0];
			ExamItem item = (ExamItem)values[1];
			if (status.equals("start"))
				item.showScanning();
			else if (status.equals("end"))
				item.showResult();
		}
    	
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		onOptimizeFinished();
    		refreshStatusNotification();
    	}
    }
    
    private void startOptimizeUi() {
    	Button btn = (Button)findViewById(R.id.phone_exam_handle_button);

    	btn.setVisibility(View.VISIBLE);
    	btn.setText(R.string.stop);
    	btn.setTag("stop");
    	isOptimizing = true;
    }
    
    private void onOptimizeFinished() {
    	needsOptimize = false;
    	Button btn = (Button)findViewById(R.id.phone_exam_handle_button);
    	int backgroundResId;
    	// needsOptimize is recomputed from the current states, so it stays true if any item is
    	// still 2 or 3 after the run.
    	for (ExamItem item : items) {
    		int state = item.getState();
    		if (state == 2 || state == 3) {
    			needsOptimize = true;
    			break;
    		}
    	}
    	if (needsOptimize) {
    		btn.setText(R.string.phone_exam_optimize);
    		btn.setTag("optimize");
			backgroundResId = R.drawable.circle_button_background_red;
    	} else {
    		btn.setText(R.string.phone_exam_finish);
    		btn.setTag("health");
			backgroundResId = R.drawable.circle_button_background_blue;
    	}
		btn.setBackgroundResource(backgroundResId);
		optimizeTask = null;
		isOptimizing = false;
    	examAdapter.notifyDataSetChanged();
    }
    
    private void refreshStatusNotification() {
    	// Worst state wins: 2 ends the loop at once and 3 replaces 1, so states [1, 3, 2] give 2
    	// and [1, 3, 1] give 3; with all items at 1, or no items, it stays 1.
    	int examState = 1;
    	for (ExamItem item : items) {
    		int state = item.getState();
    		if (state == 2) {
    			examState = 2;
    			break;
    		}
    		if (state == 3)
    			examState = 3;
    	}
    	ExamStateStore.saveExamState(getBaseContext(), examState);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// Every branch reads data or only runs for a returning screen, so a result without an
		// intent, for any request code, returns before any item or saved state is touched.
		if (data == null)
			return;
		
		ExamItem item = null;
		Intent intent = null;
		switch (requestCode) {
		// Requests 1 and 2 find the item by its item_tag extra; 1 redraws its result and the list,
		// 2 only notifies it.
		case 1:
			String itemTag = data.getStringExtra("item_tag");
			if(!TextUtils.isEmpty(itemTag)) {
				item = examAdapter.findItem(itemTag);
				if (item != null) {
					item.showResult();
					examAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 2:
			itemTag = data.getStringExtra("item_tag");
			if(!TextUtils.isEmpty(itemTag)) {
				item = examAdapter.findItem(itemTag);
				if (item != null) {
					item.notifyResult();
				}
			}
			break;
		// Requests 3, 4 and 5 chain the setup screens. Each RESULT_OK opens the next step,
		// and any other result ends the chain and refreshes the burglar item.
		case 3:
			if(RESULT_OK == resultCode){
				intent = new Intent();
				intent.setClass(getBaseContext(), BurglarOpenSet2Activity.class);
				intent.putExtra("from", "PhoneExamMainActivity");
				startActivityForResult(intent,4);
				// Returning here skips refreshStatusNotification until the chain ends.
				return;
			} else {
				item = examAdapter.findItem(BurglarCheckItem.getTag());
				item.notifyResult();
			}
			break;
		case 4:
			if(RESULT_OK == resultCode){
				intent = new Intent();
				intent.setClass(getBaseContext(), BurglarOpenSet3Activity.class);
				intent.putExtra("from", "PhoneExamMainActivity");
				startActivityForResult(intent,5);
				return;
			} else {
				item = examAdapter.findItem(BurglarCheckItem.getTag());
				item.notifyResult();
			}
			break;
		case 5:
			if(RESULT_OK == resultCode){
				intent = new Intent();
				intent.setClass(getBaseContext(), BurglarOpenSet4Activity.class);
				intent.putExtra("from", "PhoneExamMainActivity");
				intent.putExtra("item_tag", BurglarCheckItem.getTag());
				startActivityForResult(intent,6);
				return;
			} else {
				item = examAdapter.findItem(BurglarCheckItem.getTag());
				item.notifyResult();
			}
			break;
		// The last setup screen refreshes the burglar item whatever its result code.
		case 6:
			item = examAdapter.findItem(BurglarCheckItem.getTag());
			item.showResult();
			item.notifyResult();
			break;
		// Unknown request codes return without refreshing the saved exam state.
		default:
			return;
		}
		refreshStatusNotification();
	}
}
