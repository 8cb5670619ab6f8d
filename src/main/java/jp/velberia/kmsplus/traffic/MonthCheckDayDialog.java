/*
 * Shows a modal dialog for editing the monthly check day: the field is prefilled from
 * TrafficPrefs, and the positive button reads, clamps and saves the entered day before dismissing.
 * The negative button only dismisses. The constructor inflates the view and wires both buttons, so
 * show() can be called right after construction.
 */
package jp.velberia.kmsplus.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * 
 *         设置月流量天数对话框
 * 
 */
public class MonthCheckDayDialog {

	private View dialogView;
	private AlertDialog dialog;
	private Activity activity;

	public MonthCheckDayDialog(Activity _activity) {
		activity = _activity;
		dialogView = activity.getLayoutInflater().inflate(
				R.layout.layout_edit_month_checkday_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		dialog = builder.create();
		// Touches outside the dialog do not dismiss it; the two buttons do.
		dialog.setCanceledOnTouchOutside(false);
		setupViews();
	}

	private void setupViews() {
		int month_checkday = TrafficPrefs.getMonthCheckday(activity);
		EditText editText = (EditText) dialogView.findViewById(R.id.month_checkday_edit);
		editText.setText(String.valueOf(month_checkday));
		editText.setSelection(editText.getText().length());
		// Input is limited to two characters, and readDays then caps any larger number at 31.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

		Button button = (Button) dialogView.findViewById(R.id.positive_button);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int check_day = readDays();
				TrafficPrefs.setMonthCheckday(activity, check_day);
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
	}

	/**
	 * Turns the field text into a day: empty or unparsable text gives 1, values above 31 become
	 * 31, and 0 becomes 1. For example "45" yields 31 and "00" yields 1.
	 */
	private int readDays() {
		int days = 1;
		EditText editText = (EditText) dialogView
				.findViewById(R.id.month_checkday_edit);
		String daysStr = editText.getText().toString().trim();
		if (!TextUtils.isEmpty(daysStr)) {
			try {
				days = Integer.valueOf(daysStr);
				if (days > 31)
					days = 31;
			} catch (NumberFormatException e) {
				days = 1;
			}
		} else {
			days = 1;
		}
		if (days == 0) {
			days = 1;
		}
		return days;
	}

	public void show() {
		dialog.show();
	}
}
