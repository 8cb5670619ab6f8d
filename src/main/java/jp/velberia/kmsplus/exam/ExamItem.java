/*
 * Base for the rows of the phone exam: the constructor inflates one shared row layout and binds
 * its icon, arrow, title, detail, status and progress views for subclasses to fill. Each item
 * carries a state (INIT, SAFE, DANGER or OPTIMIZE), max and progress counters that onScanProgress
 * copies into the bar, and a cancelled flag that subclass loops poll. showScanning spins the arrow
 * while a check runs, and showResult replaces it with the status colored by state, then lets
 * getView refresh the text. waitForResult and notifyResult let one thread block on the item until
 * another signals it.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

abstract class ExamItem {
	protected static final int INIT = 0;
	protected static final int SAFE = 1;
	protected static final int DANGER = 2;
	protected static final int OPTIMIZE = 3;
	protected Context context;
	protected View itemView;
	protected ImageView iconView;
	protected ImageView arrowView;
	protected TextView titleView;
	protected TextView statusView;
	protected TextView detailView;
	protected ProgressBar progressBar;
	protected int state = INIT;
	protected String tag;
	
	protected int max = 0;
	protected int progress = 0;
	
	protected boolean cancelled = false;

	public ExamItem(Context context) {
		this.context = context;
		itemView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_li_mtt_mbt_rt_ri, null);
		iconView = (ImageView) itemView.findViewById(R.id.image1);
		iconView.setImageResource(R.drawable.marker_add_unchecked);
		arrowView = (ImageView) itemView.findViewById(R.id.image2);
		titleView = (TextView) itemView.findViewById(R.id.text1);
		detailView = (TextView) itemView.findViewById(R.id.text2);
		statusView = (TextView) itemView.findViewById(R.id.text3);
		progressBar = (ProgressBar) itemView.findViewById(R.id.layout_li_mtt_mbt_rt_ri_progressbar);
	}

	/**
	 * 更新して返す
	 */
	public abstract View getView(ViewGroup parent);

	public void onItemClick() {
	}

	public void startCheck(Handler handler) {
	}

	public void onScanProgress(Object... params) {
		updateProgress();
	}

	public boolean matchesTag(String tag) {
		// A null tag never matches, so items that never set tag, such as BackgroundAppExamItem,
		// match nothing.
		return this.tag != null && this.tag.equals(tag);
	}

	public void showResult() {
		arrowView.clearAnimation();
		arrowView.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		if( state == SAFE){
			statusView.setTextColor(ContextCompat.getColor(context,R.color.safe));
			iconView.setImageResource(R.drawable.marker_add_checked);
			// Only SAFE clears the click listener; DANGER and OPTIMIZE keep any listener a
			// subclass installed.
			itemView.setOnClickListener(null);
		} else {
			statusView.setTextColor(ContextCompat.getColor(context,R.color.danger));
			arrowView.setImageResource(R.drawable.arrow_right);
			iconView.setImageResource(R.drawable.marker_add_checked_danger);
		}
		clearProgress();
		// getView refreshes the subclass's detail and status text; the subclasses ignore the
		// parent argument, so null is passed.
		getView(null);
	}

	public void reset() {
		state = INIT;
		cancelled = false;
	}

	public void clearScanning() {
		cancelled = false;
	}
	public void showScanning() {
		arrowView.setVisibility(View.VISIBLE);
		statusView.setVisibility(View.GONE);
		Animation operatingAni = AnimationUtils.loadAnimation(context,
				R.anim.spin_rotate_right);
		arrowView.setImageResource(R.drawable.block_msg_recover);
		arrowView.startAnimation(operatingAni);
	}

	public int getState() {
		return state;
	}
	
	public synchronized void waitForResult(){
		try {
			// Waits on this item's monitor until another thread calls notifyResult; an interrupt
			// is swallowed and the method returns as though notified.
			wait();
		} catch (InterruptedException e) {

		}
	}
	
	public synchronized void notifyResult(){
		notifyAll();
	}
	
	protected void updateProgress() {
		progressBar.setMax(max);
		progressBar.setProgress(progress);
	}
	
	protected void clearProgress() {
		progressBar.setMax(0);
		progressBar.setProgress(0);
	}

	protected void cancel() {
		cancelled = true;
	}
}
