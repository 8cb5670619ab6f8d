/*
 * Lists the SMS command texts and sends them to the registered phone number. onCreate sets the
 * title and layout before the base onCreate, then setupHeader renders the HTML list into
 * sms_control_code and wires the send button. The button first requires a ready SIM and then
 * enters checkSmsPermission. With permission granted, confirming a tip dialog sends the view's
 * displayed text by SMS to BurglarPrefs.getPhoneNumber. Permission and activity results carrying
 * this screen's request code call checkSmsPermission again, so the flow resumes after the user
 * responds.
 */
package jp.velberia.kmsplus.burglar;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.anti.AntiUtils;

public class SmsControlActivity extends BaseActivity {
	private final String TAG = "SmsControlActivity";
	/**
	 * Passed to AppUtils.checkPermission in both request-code slots, and used to recognise the
	 * results that come back.
	 */
	private final int requestCode = 10000;

	public SmsControlActivity() {
	}

	/**
	 * Produces "label:<br>" followed by the command and a suffix in green. Locking and any
	 * unrecognised word get burglar_lock, Alarm gets burglar_alarm, Locate gets burglar_locate,
	 * and Destroy gets burglar_destroy. For example, "Alarm" renders the label, a line break, then
	 * "Alarm" plus the burglar_alarm text.
	 */
	private String describeStatus(int labelRes, String command) {
		String burglarCode = null;
		if (!command.equals("Locking")) {
			if (command.equals("Alarm")) {
				burglarCode = getString(R.string.burglar_alarm);
			} else if (command.equals("Locate")) {
				burglarCode = getString(R.string.burglar_locate);
			} else if (!command.equals("Destroy")) {
				burglarCode = getString(R.string.burglar_lock);
			} else {
				burglarCode = getString(R.string.burglar_destroy);
			}
		} else {
			burglarCode = getString(R.string.burglar_lock);
		}
		return getString(labelRes) + ":<br><font color=\"#32CD32\">" + command + burglarCode + "</font>";
	}

	private void setupHeader() {
		TextView view = (TextView) findViewById(R.id.sms_control_code);
		
		// Html.fromHtml(String, int) exists from API 24; flag 0 is the legacy mode. Older devices
		// use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			view.setText(Html.fromHtml(buildStatusHtml(), 0));
		} else {
			view.setText(Html.fromHtml(buildStatusHtml()));
		}

		Button button = (Button) findViewById(R.id.send_sms);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!BurglarSimChecker.isSimReady(getBaseContext())) {
					showToastRes(R.string.invalid_sim);
				} else {
					checkSmsPermission();
				}
			}
		});

	}

	/**
	 * Checks the SMS permission and, once granted, offers to send the control codes.
	 */
	private void checkSmsPermission() {
		// The dialog is offered only when checkPermission returns true. Otherwise the method
		// simply returns, and the result callbacks below call it again.
		if (AppUtils.checkPermission(getBaseContext(), this, Manifest.permission.SEND_SMS, getResources().getString(R.string.splash_sms_auth), requestCode, requestCode)) {
			Log.d(TAG, "sms permission granted");
			DialogUtils.showTipDialog(this, 0, R.string.app_name, R.string.burglar_sms_control_content, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView view = (TextView) findViewById(R.id.sms_control_code);
					// The message is the rendered text of the whole list, with tags stripped and
					// <br> turned into line breaks, not a single command.
					String code = view.getText().toString();
					String number = BurglarPrefs.getPhoneNumber(getBaseContext());
					AntiUtils.sendSms(getBaseContext(), number, code, "");
				}
			});
		}

	}

	private String buildStatusHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describeStatus(R.string.burglar_phone_lock, "Locking") + "<br><br>");
		// Cancellation is written inline because describeStatus has no branch for it and would
		// give it the burglar_lock suffix.
		buffer.append("画面解除:<br><font color=\"#32CD32\">Cancellation" + getString(R.string.burglar_cancel) + "</font><br><br>");
		buffer.append(describeStatus(R.string.burglar_phone_alarm_sound, "Alarm") + "<br><br>");
		buffer.append(describeStatus(R.string.burglar_phone_location_find, "Locate") + "<br><br>");
		buffer.append(describeStatus(R.string.burglar_phone_data_delete, "Destroy"));
		return buffer.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with this request code retries the check, whatever resultCode says.
		if (requestCode == this.requestCode) {
			checkSmsPermission();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_sms_control_code);
		setContentLayout(R.layout.activity_sms_control);
		super.onCreate(savedInstanceState);
		setupHeader();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("SmsControlActivity","callback");
		// The check is repeated unless AppUtils reports the permission as permanently denied.
		if (requestCode == this.requestCode && !AppUtils.isPermanentlyDenied(this, permissions, grantResults)) {
				checkSmsPermission();
		}
	}
}
