/*
 * Exam item for the burglar feature whose state is re-read from BurglarPrefs before each use: 1
 * when enabled, 3 otherwise. Clicking the item, or clicking the row after a result of 3, starts
 * the first setup screen with request code 3, which PhoneExamMainActivity chains through codes 4,
 * 5 and 6. Without a ready SIM only a toast is shown.
 */
package jp.velberia.kmsplus.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.burglar.BurglarOpenSet1Activity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.burglar.BurglarSimChecker;

class BurglarCheckItem extends ExamItem {
	private Activity activity;
	private static String ITEM_TAG = "CheckPhoneBurglar";
	private static Toast toast;
	
	public static String getTag() {
		return ITEM_TAG;
	}

	protected BurglarCheckItem() {
		super(null);
	}
	
	/**
	 * Called before drawing, checking and showing results, so changes saved in the setup screens
	 * show up without a new scan.
	 */
	private void updateStatus() {
		state = BurglarPrefs.isBurglarEnabled(context) ? 1 : 3;
	}
	    
	@Override
	public View getView(ViewGroup parent) {
		updateStatus();			
		if (state != 0) {
			if (1 == state)
				statusView.setText(R.string.opened);
			else
				statusView.setText(R.string.unopened);
		}
		return itemView;
	}

	@Override
	public void onItemClick() {
		super.onItemClick();
		if(BurglarSimChecker.isSimReady(context)) {
			activity = (Activity) context;
			Intent intent = new Intent();
			intent.setClass(context, BurglarOpenSet1Activity.class);
			intent.putExtra("item_tag", ITEM_TAG);
			intent.putExtra("from", "PhoneExamMainActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivityForResult(intent, 3);
			activity.overridePendingTransition(0, 0);
			waitForResult();
			
			// State is read again after waitForResult returns so the item reflects whatever the
			// setup screens saved.
			updateStatus();
		} else {
			toast = Toast.makeText(context, R.string.invalid_sim, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	public void startCheck(Handler handler) {
		super.startCheck(handler);
		updateStatus();
	}
	
	@Override
	public void showResult() {
		updateStatus();
		
		View.OnClickListener listener = null;
		// Only state 3 gets a click handler; for state 1 the listener stays null, which also
		// clears one set by an earlier result.
		if (3 == state)
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(BurglarSimChecker.isSimReady(context)) {
						activity = (Activity) context;
						Intent intent = new Intent();
						intent.setClass(context, BurglarOpenSet1Activity.class);
						intent.putExtra("from", "PhoneExamMainActivity");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivityForResult(intent, 3);
						activity.overridePendingTransition(0, 0);
					} else {
						Toast.makeText(context, R.string.invalid_sim, Toast.LENGTH_SHORT).show();
					}
				}			
			};
		itemView.setOnClickListener(listener);
		super.showResult();
	}
}
