package h3;

import android.app.Activity;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;

/**
 * Wi-Fi traffic counted since the device started.
 */
public class WifiTrafficPage extends TrafficPage {
	private final TextView wifiText;

	public WifiTrafficPage(Activity activity) {
		super(activity);
		wifiText = addRow(R.string.wifi_traffic_label);
	}

	@Override
	protected void refresh() {
		wifiText.setText(AppUtils.formatKilobytes(manager.getWifiTraffic()));
	}
}
