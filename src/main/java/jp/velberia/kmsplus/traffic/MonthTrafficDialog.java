/*
 * Shows a modal dialog for entering a monthly traffic amount with an MB or GB unit, and reports
 * the result through OnTrafficSetListener instead of saving it. The amount passed in and out is in
 * MB: bindValues converts it for display when the unit is GB, and on confirm the entered number is
 * multiplied back into MB before the listener gets it with the chosen unit. Every dismissal runs
 * refresh(), which subclasses can override.
 */
package jp.velberia.kmsplus.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * 月流量设置
 */
public class MonthTrafficDialog {

	private View dialogView;
	private AlertDialog dialog;
	private OnTrafficSetListener listener;

	public MonthTrafficDialog(Activity activity, long month_traffic, int unit,
			OnTrafficSetListener _listener) {
		listener = _listener;
		dialogView = activity.getLayoutInflater().inflate(
				R.layout.layout_edit_month_traffic_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		bindValues(month_traffic, unit);
	}

	private void bindValues(long traffic, int unit) {
		EditText editText = (EditText) dialogView
				.findViewById(R.id.month_traffic_edit);
		// 单位: 1 = MB, 2 = GB
		if (unit != 2) {
			editText.setText(String.valueOf(traffic));
			((RadioButton) dialogView.findViewById(R.id.unit_MB)).setChecked(true);
		} else {
			// The amount arrives in MB, so GB display divides by 1024 and truncates: 2048 shows as
			// 2, and 1536 shows as 1.
			editText.setText(String.valueOf((long) (traffic / 1024f)));
			((RadioButton) dialogView.findViewById(R.id.unit_GB)).setChecked(true);
		}
		editText.setSelection(editText.getText().length());

		Button button = (Button) dialogView.findViewById(R.id.positive_button);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long traffic = readTraffic();
				int unit;
				RadioGroup unitGroup = (RadioGroup) dialogView.findViewById(R.id.unit_radioGroup);
				// Any checked button other than GB counts as MB, including the case where none is
				// checked.
				if (unitGroup.getCheckedRadioButtonId() == R.id.unit_GB) {
					unit = 2;
				} else {
					unit = 1;
				}
				if (unit == 2) {
					// Converts GB input back to MB so the listener always receives MB; 3 GB
					// arrives as 3072.
					traffic = traffic * 1024;
				}
				if(listener != null)
					listener.onTrafficSet(traffic, unit);
				dialog.dismiss();
			}
		});
		button = (Button) dialogView.findViewById(R.id.nagetive_button);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Set on the dialog rather than in the button handlers, so refresh() runs however the
		// dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				refresh();
			}
		});
	}

	/**
	 * Returns 0 for empty or non-numeric text.
	 */
	private long readTraffic() {
		long traffic = 0;
		EditText editText = (EditText) dialogView
				.findViewById(R.id.month_traffic_edit);
		String trafficStr = editText.getText().toString().trim();
		if (TextUtils.isEmpty(trafficStr))
			return traffic;

		try {
			traffic = Long.valueOf(trafficStr);
		} catch (NumberFormatException e) {
			traffic = 0;
		}
		return traffic;
	}

	public void show() {
		dialog.show();
	}

	protected void refresh(){
		
	}
	
	public interface OnTrafficSetListener {
		void onTrafficSet(long traffic, int unit);
	}

}
