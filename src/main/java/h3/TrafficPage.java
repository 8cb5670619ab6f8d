package h3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.traffic.TrafficDefenseManager;

/**
 * One page of the tabbed traffic screen: a column of label/value rows filled from the traffic
 * manager each time the screen resumes.
 */
public abstract class TrafficPage {
	protected final Activity activity;
	protected final TrafficDefenseManager manager;
	private final LinearLayout view;

	public TrafficPage(Activity activity) {
		this.activity = activity;
		manager = TrafficDefenseManager.getInstance(activity.getApplicationContext());
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
	}

	protected TextView addRow(int labelRes) {
		View row = activity.getLayoutInflater().inflate(R.layout.layout_ltext_rtext_rimage, view, false);
		((TextView) row.findViewById(R.id.layout_ltext_rtext_rimage_ltext)).setText(labelRes);
		row.findViewById(R.id.layout_ltext_rtext_rimage_rimage).setVisibility(View.GONE);
		view.addView(row);
		return (TextView) row.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
	}

	protected abstract void refresh();

	public View getView() {
		return view;
	}

	/**
	 * Returns the view for the pager to remove.
	 */
	public View onDestroy() {
		return view;
	}

	public void onPause() {
	}

	public void onResume() {
		refresh();
	}
}
