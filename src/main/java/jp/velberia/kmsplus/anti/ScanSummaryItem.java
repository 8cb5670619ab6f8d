package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.HashMap;

import jp.velberia.kmsplus.StatusLabel;

/**
 * Scan screen row 0: the dangers found; a tap opens the danger list, or says there is none.
 */
class ScanSummaryItem implements ScanUiCallback {
	private AntiScanManager manager;

	public ScanSummaryItem(AntiScanManager manager) {
		this.manager = manager;
	}

	public void fillItem(Activity activity, HashMap<String, Object> item) {
		item.put("Tag", this);
		onActivity(activity, item);
	}

	@Override
	public void onActivity(Activity activity, HashMap<String, Object> item) {
		int count = manager.getCache().size();
		item.put("Desc", activity.getString(R.string.anti_scan_danger_apps));
		item.put("Info", new StatusLabel(activity.getString(R.string.anti_scan_danger_found, count),
				ContextCompat.getColor(activity, count == 0 ? R.color.normal : R.color.danger)));
		item.put("Goto", R.drawable.arrow_right);
	}

	@Override
	public void showToast(Context context, Toast toast) {
		if (manager.getCache().size() == 0) {
			toast.setText(R.string.anti_scan_no_danger);
			toast.show();
			return;
		}
		context.startActivity(new Intent(context, DangerAppActivity.class));
	}
}
