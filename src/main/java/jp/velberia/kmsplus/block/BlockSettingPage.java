package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * Tab page with the block settings: blocking on/off, notification, the rule mode of the normal
 * period and of the block time, the block-time window and the SMS keyword filter. Choosing the
 * custom rule opens its options for that period; the keyword filter's row opens its list.
 */
public class BlockSettingPage implements TabPage {
	private Activity mActivity;
	private View rootView = null;
	private BlockSettings settings;

	public BlockSettingPage(Activity activity) {
		mActivity = activity;
		settings = BlockSettings.getInstance(activity);
		getView3();
	}

	private CheckBox bindCheckBox(int id, final int key) {
		CheckBox checkBox = (CheckBox) rootView.findViewById(id);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (key) {
				case 0:
					settings.setBlockingEnabled(isChecked);
					break;
				case 1:
					settings.setNotificationEnabled(isChecked);
					break;
				case 2:
					settings.setBlockTimeEnabled(isChecked);
					break;
				default:
					settings.setKeywordFilterEnabled(isChecked);
					break;
				}
			}
		});
		return checkBox;
	}

	private void chooseRuleMode(final int segment) {
		new AlertDialog.Builder(mActivity).setItems(R.array.phone_block_rule_mode,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings.setRuleMode(segment, which);
						updateData(null);
						if (4 == which) {
							mActivity.startActivity(new Intent(mActivity, PhoneBlockCustomModeEditActivity.class).putExtra("type", segment));
						}
					}
				}).show();
	}

	private void chooseTime(final boolean start) {
		BlockSettings.BlockTime time = start ? settings.getStartTime() : settings.getEndTime();
		new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (start) {
					settings.setStartTime(hourOfDay, minute);
				} else {
					settings.setEndTime(hourOfDay, minute);
				}
				updateData(null);
			}
		}, time.hour, time.minute, true).show();
	}

	@Override
	public View getView3() {
		if (rootView == null) {
			rootView = LayoutInflater.from(mActivity).inflate(R.layout.layout_phone_block_setting, null);
			bindCheckBox(R.id.phone_block_setting_enable, 0);
			bindCheckBox(R.id.phone_block_setting_notify, 1);
			bindCheckBox(R.id.phone_block_setting_time, 2);
			bindCheckBox(R.id.phone_block_setting_keyword, 3);
			rootView.findViewById(R.id.phone_block_setting_keyword_list).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.startActivity(new Intent(mActivity, PhoneBlockSmsKeywordActivity.class));
				}
			});
			rootView.findViewById(R.id.phone_block_setting_rule_mode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseRuleMode(1);
				}
			});
			rootView.findViewById(R.id.phone_block_setting_time_rule_mode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseRuleMode(2);
				}
			});
			rootView.findViewById(R.id.phone_block_setting_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseTime(true);
				}
			});
			rootView.findViewById(R.id.phone_block_setting_end).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseTime(false);
				}
			});
			loadData();
		}
		return rootView;
	}

	private void setText(int id, int format, String value) {
		((Button) rootView.findViewById(id)).setText(mActivity.getString(format, value));
	}

	/**
	 * Shows the stored settings; data is not used.
	 */
	@Override
	public void updateData(Object data) {
		String[] modes = mActivity.getResources().getStringArray(R.array.phone_block_rule_mode);
		((CheckBox) rootView.findViewById(R.id.phone_block_setting_enable)).setChecked(settings.isBlockingEnabled());
		((CheckBox) rootView.findViewById(R.id.phone_block_setting_notify)).setChecked(settings.isNotificationEnabled());
		((CheckBox) rootView.findViewById(R.id.phone_block_setting_time)).setChecked(settings.isBlockTimeEnabled());
		((CheckBox) rootView.findViewById(R.id.phone_block_setting_keyword)).setChecked(settings.isKeywordFilterEnabled());
		setText(R.id.phone_block_setting_rule_mode, R.string.phone_block_setting_rule_mode, modes[settings.getRuleMode(1)]);
		setText(R.id.phone_block_setting_time_rule_mode, R.string.phone_block_setting_time_rule_mode, modes[settings.getRuleMode(2)]);
		BlockSettings.BlockTime start = settings.getStartTime();
		BlockSettings.BlockTime end = settings.getEndTime();
		setText(R.id.phone_block_setting_start, R.string.phone_block_setting_start, String.format("%02d:%02d", start.hour, start.minute));
		setText(R.id.phone_block_setting_end, R.string.phone_block_setting_end, String.format("%02d:%02d", end.hour, end.minute));
	}

	@Override
	public void loadData() {
		updateData(null);
	}
}
