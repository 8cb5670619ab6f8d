package h3;

import android.app.Activity;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.traffic.TrafficPrefs;
import jp.velberia.kmsplus.traffic.TrafficSnapshot;

/**
 * Mobile data used today and this month (with the base already used) and what is left.
 */
public class MobileTrafficPage extends TrafficPage {
	private final TextView todayText;
	private final TextView monthText;
	private final TextView leftText;

	public MobileTrafficPage(Activity activity) {
		super(activity);
		todayText = addRow(R.string.today_traffic_label);
		monthText = addRow(R.string.month_traffic_label);
		leftText = addRow(R.string.month_left_traffic_label);
	}

	@Override
	protected void refresh() {
		TrafficSnapshot snapshot = manager.getTrafficSnapshot();
		todayText.setText(AppUtils.formatKilobytes(snapshot.todayKilobytes));
		monthText.setText(AppUtils.formatKilobytes(snapshot.monthKilobytes + TrafficPrefs.getBaseTraffic(activity) * 1024L));
		leftText.setText(AppUtils.formatKilobytes(manager.getRemainingTraffic()));
	}
}
