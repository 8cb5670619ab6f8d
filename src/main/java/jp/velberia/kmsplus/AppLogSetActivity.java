package jp.velberia.kmsplus;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Calendar;

/**
 * Operation-log settings: on/off, the day of the month and the time the counts are shown. Each
 * change re-arms (or cancels) the monthly alarm.
 */
public class AppLogSetActivity extends BaseActivity {
	private PreferenceStore prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.app_log_title);
		setContentLayout(R.layout.activity_app_log_set);
		super.onCreate(savedInstanceState);
		prefs = PreferenceStore.getInstance(getBaseContext());

		Switch openSwitch = (Switch) findViewById(R.id.app_log_switch);
		openSwitch.setChecked(prefs.isAppLogOpen());
		openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setAppLogOpen(isChecked);
				updateAlarm();
			}
		});
		findViewById(R.id.app_log_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CheckDayDialog(AppLogSetActivity.this) {
					@Override
					protected void onConfirm() {
						updateAlarm();
					}
				}.show();
			}
		});
		findViewById(R.id.app_log_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(prefs.getAppLogShowTime());
				new TimePickerDialog(AppLogSetActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						prefs.setAppLogShowTime(hourOfDay, minute);
						updateAlarm();
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
			}
		});
		refresh();
	}

	private void updateAlarm() {
		if (prefs.isAppLogOpen()) {
			AppLogAlarm.registerAppLogShow(getBaseContext());
		} else {
			AppLogAlarm.cancelAppLogShow(getBaseContext());
		}
		refresh();
	}

	private void refresh() {
		((TextView) findViewById(R.id.app_log_day)).setText(
				getString(R.string.app_log_show_day, prefs.getAppLogShowDay()));
		((TextView) findViewById(R.id.app_log_time)).setText(
				getString(R.string.app_log_show_time, prefs.getAppLogShowTimeText()));
	}
}
