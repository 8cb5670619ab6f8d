/*
 * Sound alarm screen built on BurglarControlActivity with its own title, code and explanation.
 * After creation it checks the overlay permission and, if it is missing, shows the AppUtils
 * permission dialog under requestCode. If the permission is still missing when that request
 * returns, the screen closes. The test button opens the lock screen and sends the alarm broadcast.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;

public class BurglarSoundAlarmActivity extends BurglarControlActivity {

	@TargetApi(Build.VERSION_CODES.M)
	private void setupHeader() {
		if (!AppUtils.canDrawOverlays(BurglarSoundAlarmActivity.this)) {
			Log.d(tag, "permission denied");
			AppUtils.showOverlayPermissionDialog(this,
					getResources().getString(R.string.splash_overlay_auth), getPackageName(),
					requestCode);
		}
	}


	private final String tag = "BurglarSoundAlarm";
	/**
	 * Tags the overlay permission request so that onActivityResult can recognise its result.
	 */
	private final int requestCode = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_phone_alarm_sound);
		setCode("Alarm" + getString(R.string.burglar_alarm));
		setExplain(getString(R.string.sound_alarm_explain));
		super.onCreate(savedInstanceState);
		setupHeader();

	}

	@Override
	protected void onTestClicked(View view) {
        Intent intent = new Intent(getBaseContext(), BurglarLockScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
		AntiBroadcastReceiver.sendBurglarAlarm(BurglarSoundAlarmActivity.this, true);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onActivityResult(int requestCode2, int resultCode, Intent data) {
		// Results for other request codes are ignored; the screen closes only when this request
		// returns with overlays still denied.
		if (this.requestCode == requestCode2 &&
				!AppUtils.canDrawOverlays(BurglarSoundAlarmActivity.this)) {
			finish();
		}
	}

}
