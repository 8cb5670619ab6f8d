package jp.velberia.kmsplus.privacy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.ArrowItemView;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.ListItem;
import jp.velberia.kmsplus.SwitchSettingItem;

/**
 * The privacy settings read by SmsReceiver, PrivacyCallHandler, CheckPwdActivity and the home
 * tile: call and SMS handling, the notification switch, the fake space, the shown name and the
 * password change.
 */
public class SettingsActivity extends BaseActivity {

	private PrivacySettings settings;
	private LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.strPrivacySettingsTitle);
		setContentLayout(R.layout.activity_privacy_settings);
		super.onCreate(savedInstanceState);
		settings = new PrivacySettings(this);
		list = (LinearLayout) findViewById(R.id.idPrivacySettingsList);

		addMethodItem(R.string.strPrivacySettingsCallsHandle, R.array.privacy_calls_handle_method, "calls_handle_method");
		addMethodItem(R.string.strPrivacySettingsSmsHandle, R.array.privacy_sms_handle_method, "sms_handle_method");
		addSwitchItem(R.string.strPrivacySettingsNotification, "notification_bar_switch");
		addSwitchItem(R.string.strPrivacySettingsFakeSpace, "fake_space_switch");
		addTextItem(R.string.strPrivacySettingsFakePassword, "fake_space_password", true);
		addTextItem(R.string.strPrivacySettingsShowName, "privacy_space_show_name", false);
		addItem(new ArrowItemView(this, getString(R.string.strPrivacySettingsItemChangePrivacyPassword), null, null) {
			@Override
			public void recycle() {
				Intent intent = new Intent(SettingsActivity.this, CheckPwdActivity.class);
				intent.putExtra("show_type", 1);
				startActivity(intent);
			}
		});
	}

	private void addItem(final ListItem item) {
		list.addView(item.getView());
		item.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.recycle();
			}
		});
	}

	/**
	 * The chosen row's index is the stored value.
	 */
	private void addMethodItem(final int titleRes, int arrayRes, final String key) {
		final String[] methods = getResources().getStringArray(arrayRes);
		addItem(new ArrowItemView(this, getString(titleRes), null, methods[settings.getIntSetting(key, 0)]) {
			@Override
			public void recycle() {
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(titleRes)
						.setItems(methods, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								settings.putIntSetting(key, which);
								setRightText(methods[which]);
							}
						}).show();
			}
		});
	}

	private void addSwitchItem(int titleRes, final String key) {
		addItem(new SwitchSettingItem(this, getString(titleRes), null, settings.getBooleanSetting(key, false)) {
			@Override
			public void recycle() {
				super.recycle();
				settings.putBooleanSetting(key, !settings.getBooleanSetting(key, false));
			}
		});
	}

	private void addTextItem(final int titleRes, final String key, final boolean password) {
		addItem(new ArrowItemView(this, getString(titleRes), null, password ? null : settings.getStringSetting(key, null)) {
			@Override
			public void recycle() {
				final EditText input = new EditText(SettingsActivity.this);
				if (password) {
					AppUtils.filterAlphanumericInput(input);
				} else {
					input.setText(settings.getStringSetting(key, ""));
				}
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(titleRes)
						.setView(input)
						.setPositiveButton(R.string.dialog_enter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String value = input.getText().toString().trim();
								settings.putStringSetting(key, value);
								if (!password) {
									setRightText(value);
								}
							}
						})
						.setNegativeButton(R.string.cancer, null)
						.show();
			}
		});
	}
}
