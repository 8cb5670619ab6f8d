/*
 * Sets or replaces the unlock password for the anti-theft feature and turns the feature on. When a
 * password is already stored, the old-password fields are shown and must match it. The new pair,
 * checked by validatePasswords, is then saved along with the opened, lock screen and alarm flags.
 * A SIM info update and a jump to the main screen follow.
 */
package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import h2.AppNavigator;

public class BurglarOpenSet5Activity extends
		BurglarOpenSetBase {
	public EditText newPasswordEdit;
	public EditText confirmPasswordEdit;
	public EditText oldPasswordEdit;
	public TextView oldPasswordLabel;
	
	@Override
	protected void setupHeader() {
		super.setupHeader();
		finish();
	}
	
	@Override
	public void OnClickEvent(View v) {
		if (v.getId() == R.id.open_burglar_button) {
			String password = BurglarPrefs.getUnlockPassword(getBaseContext());
			// An existing password must be confirmed before it can be replaced
			if (!password.equals("")) {
				// The stored password is compared with the untrimmed old-password text, while a
				// new password is stored trimmed.
				if (!password.equals(oldPasswordEdit.getText().toString())) {
					Toast.makeText(getBaseContext(),
							R.string.burglar_compare_password,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Nothing is saved and the screen stays open unless validatePasswords accepts the
			// pair.
			if (validatePasswords(newPasswordEdit, confirmPasswordEdit)){
				BurglarPrefs.setUnlockPassword(this, newPasswordEdit.getText().toString().trim());
				BurglarPrefs.setBurglarOpened(getBaseContext(), true);
				BurglarPrefs.setLockScreenEnabled(getBaseContext(), true);
				BurglarPrefs.setAlarmEnabled(getBaseContext(), true);
				BurglarSimChecker.updateSimInfo(getBaseContext());
				AppNavigator.openMainScreen(getBaseContext());
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_set);
		setContentLayout(R.layout.activity_burglar_open_setting5);
		bindCancelClick();
		super.onCreate(savedInstanceState);
		
		oldPasswordLabel = (TextView) findViewById(R.id.old_unlock_password_text);
		oldPasswordEdit = (EditText) findViewById(R.id.old_unlock_password);
		newPasswordEdit = (EditText) findViewById(R.id.unlock_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_unlock_password);
		// The old-password label and field are hidden unless a password is already stored,
		// matching the check in OnClickEvent.
		int visibility = View.GONE;
		String oldPassword = BurglarPrefs.getUnlockPassword(getBaseContext());
		if (!oldPassword.equals("")) {
			visibility = View.VISIBLE;
		}
		oldPasswordLabel.setVisibility(visibility);
		oldPasswordEdit.setVisibility(visibility);
		
		super.bindClearingField(newPasswordEdit, confirmPasswordEdit, "");
		
	}
}
