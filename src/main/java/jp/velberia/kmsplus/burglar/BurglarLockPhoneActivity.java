/*
 * Screen for the lock command. On create it sets the title, command text and explanation, then
 * requires permission to draw over other apps. Without that permission, setupHeader shows a
 * permission dialog under request code 10000. When the activity result for that code comes back,
 * the screen finishes if the permission is still missing; otherwise it calls setupHeader again,
 * which now adds the hint views. The test button opens BurglarLockScreenActivity directly.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;

public class BurglarLockPhoneActivity extends BurglarControlActivity {
	private final String tag = "BurglarLockPhone";
	private final int requestCode = 10000;
	@TargetApi(Build.VERSION_CODES.M)
	private void setupHeader() {
		/*SDK23 对于overlay需要动态申请授权*/
		if (!AppUtils.canDrawOverlays(this)) {
			Log.d(tag,"permission denied");
			AppUtils.showOverlayPermissionDialog(this,
					getResources().getString(R.string.splash_overlay_auth),
					getPackageName(), requestCode);
		} else {
			showControls();
		}
	}

	/**
	 * Adds two things below the existing content of ll_burglar_control: an unlock hint line, and a
	 * horizontal row holding the SIM-code hint and a green cancel hint. The margins and padding
	 * are given in pixels.
	 */
	private void showControls() {
		LinearLayout fl = (LinearLayout) this
				.findViewById(R.id.ll_burglar_control);
		TextView burglarLockUnLockHint = new TextView(this);
		burglarLockUnLockHint.setText(this.getString(R.string.burglar_unlock_intro));
		// setTextAppearance(int) exists only from API 23; older versions need the form that takes
		// a Context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			burglarLockUnLockHint.setTextAppearance(R.style.myTextApprearence);
		} else {
			burglarLockUnLockHint.setTextAppearance(this, R.style.myTextApprearence);
		}
		burglarLockUnLockHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 8, 0, 0);
		burglarLockUnLockHint.setLayoutParams(lp);
		fl.addView(burglarLockUnLockHint, lp);
		LinearLayout burglarLockSimCodeLayout = new LinearLayout(this);
		burglarLockSimCodeLayout.setPadding(8, 8, 8, 8);
		burglarLockSimCodeLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView simChangeUnlockHint = new TextView(this);
		simChangeUnlockHint.setText(getString(R.string.burglar_sim_code));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			simChangeUnlockHint.setTextAppearance(R.style.myTextApprearence);
		} else {
			simChangeUnlockHint.setTextAppearance(this, R.style.myTextApprearence);
		}
		simChangeUnlockHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		burglarLockSimCodeLayout.addView(simChangeUnlockHint, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView simCodeCancelUnlockHint = new TextView(this);
		// The cancel hint is the literal word Cancellation followed by a localized string.
		simCodeCancelUnlockHint.setText("Cancellation"
				+ getString(R.string.burglar_cancel));
		simCodeCancelUnlockHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		simCodeCancelUnlockHint.setTextColor(Color.parseColor("#008000"));
		burglarLockSimCodeLayout.addView(simCodeCancelUnlockHint, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 8, 0, 0);
		fl.addView(burglarLockSimCodeLayout, llp);
	}


	@Override
	protected void onTestClicked(View v) {
		// Opens the lock screen directly as a test, in a new task.
		Intent intent = new Intent(getBaseContext(), BurglarLockScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.M)
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If the user comes back without granting overlay permission the screen closes; otherwise
		// setupHeader runs again and, now permitted, adds the controls.
		if (requestCode ==   this.requestCode) {
			if (!AppUtils.canDrawOverlays(this)) {
				finish();
			} else {
				setupHeader();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.lock_burglar_phone);
		// The command text starts with Locking, the same word LockHandleItem sends.
		setCode("Locking" + getString(R.string.burglar_lock));
		setExplain(getString(R.string.lock_photo_explain));
		super.onCreate(savedInstanceState);
		setupHeader();
	}
}
