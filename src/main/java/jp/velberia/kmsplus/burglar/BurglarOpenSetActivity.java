/*
 * Collects the anti-theft password, the safe phone number and, in edition 104, a separate unlock
 * password, then switches protection on. onCreate fills the fields from BurglarPrefs and wires the
 * open button. The button runs the check methods in order, and each one stores its value in
 * BurglarPrefs as soon as it passes. Edition 104 also sends a four-digit code by SMS to the safe
 * phone and calls enableProtection only when the user types that code back into a dialog; other
 * editions call enableProtection directly. All validation messages go through the shared toast3,
 * which onPause cancels.
 */
package jp.velberia.kmsplus.burglar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.security.SecureRandom;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.anti.AntiUtils;

public class BurglarOpenSetActivity extends BaseActivity {

	final Html.ImageGetter imageGetter = new ResourceImageGetter(this);

	/**
	 * One Toast reused by the check methods so that a new message replaces the text of the current
	 * one instead of queuing another; it is created lazily on the first failed check and cancelled
	 * in onPause.
	 */
	Toast toast3 = null;


	/**
	 * Asks for the SMS code in a dialog; verifyCode is the value generateRandomCode produced and
	 * that the open button already sent to the safe phone.
	 */
	private void showVerifyCodeDialog(final String verifyCode) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.layout_burgle_verify_code, null);
		final AlertDialog dialog = new AlertDialog.Builder(BurglarOpenSetActivity.this).create();
		dialog.setView(dialogView);
		// Touching outside does not close the dialog, so only its two buttons end it.
		dialog.setCanceledOnTouchOutside(false);

		Button positiveButton = (Button)dialogView.findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EditText editText = (EditText) dialogView.findViewById(R.id.et_verify_code);
				// The typed text is trimmed before the exact comparison, so surrounding spaces are
				// ignored but any other difference counts as a wrong code.
				String inputCode = editText.getText().toString().trim();
				if (inputCode.equals(verifyCode)) {
					enableProtection();
					dialog.dismiss();
				} else {
					// A wrong code only shows a toast and leaves the dialog open for another try;
					// the code does not limit the number of attempts.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.burgel_verify_code_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button negativeButton = (Button)dialogView.findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without enabling protection; the passwords and phone
				// number the checks already saved stay stored.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Prefills the password, confirmation and safe phone fields from BurglarPrefs and makes any
	 * edit of the password clear the confirmation.
	 */
	private void setupHeader() {

		final EditText passwordEdit = (EditText) findViewById(R.id.burglar_password);
		final EditText ensurepasswordEdit = (EditText) findViewById(R.id.confirm_burglar_password);

		String safePhone = BurglarPrefs.getSafePhone(getBaseContext());
		String password = BurglarPrefs.getBurglarPassword(getBaseContext());

		((EditText) findViewById(R.id.safe_phone)).setText(safePhone);

		// Both fields receive the stored value before the watcher is attached, so this prefill
		// does not clear the confirmation; the confirmation is not touch-focusable until the
		// password is edited.
		passwordEdit.setText(password);
		ensurepasswordEdit.setText(password);
		ensurepasswordEdit.setFocusableInTouchMode(false);

		// Every callback of this watcher empties the confirmation and makes it focusable, so any
		// change to the password forces the user to type the confirmation again.
		passwordEdit.addTextChangedListener(new TextWatcher() {
			private EditText editText;

			{
				editText = (EditText) findViewById(R.id.confirm_burglar_password);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editText.setFocusableInTouchMode(true);
				editText.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				editText.setFocusableInTouchMode(true);
				editText.setText("");
			}

			@Override
			public void afterTextChanged(Editable s) {
				editText.setFocusableInTouchMode(true);
				editText.setText("");
			}
		});

	}

	/**
	 * Builds a numeric code from the digits 1 to 9, never 0: nextInt(9) returns 0 to 8 and indexes
	 * candidate. For length 4 there are 9^4 = 6561 possible codes, for example "7352".
	 */
	private String generateRandomCode(int length) {
		char[] candidate = {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
		StringBuffer generatedString = new StringBuffer();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < length; i++) {
			generatedString.append(candidate[random.nextInt(9)]);
		}
		return generatedString.toString();
	}

	/**
	 * Edition 104 only: reveals the unlock password rows and sets them up like setupHeader does,
	 * prefilled from BurglarPrefs.getUnlockPassword, with any edit of the unlock password clearing
	 * its confirmation.
	 */
	private void showUnlockFields() {
		findViewById(R.id.ll_unlock).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_unlock_confirm).setVisibility(View.VISIBLE);

		final EditText passwordEdit = (EditText) findViewById(R.id.unlock_password);
		final EditText ensurepasswordEdit = (EditText) findViewById(R.id.confirm_unlock_password);

		String password = BurglarPrefs.getUnlockPassword(getBaseContext());

		passwordEdit.setText(password);
		ensurepasswordEdit.setText(password);
		ensurepasswordEdit.setFocusableInTouchMode(false);

		passwordEdit.addTextChangedListener(new TextWatcher() {
			private EditText editText;

			{
				editText = (EditText) findViewById(R.id.confirm_unlock_password);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editText.setFocusableInTouchMode(true);
				editText.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				editText.setFocusableInTouchMode(true);
				editText.setText("");
			}

			@Override
			public void afterTextChanged(Editable s) {
				editText.setFocusableInTouchMode(true);
				editText.setText("");
			}
		});
	}

	private void setupOpenButton() {
		findViewById(R.id.open_burglar_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The checks are chained with &&, so they run in order and stop at the
						// first failure; the values of checks that already passed have been saved
						// to BurglarPrefs by then.
						if (EditionConfig.isEdition104()) {
							if (checkBurglarPassword() && checkUnlockPassword() && checkSafePhone()) {
								// The code is inserted into the burgel_verify_code text and sent
								// to the safe phone number that checkSafePhone has just saved; the
								// dialog then waits for the same code.
								String code = generateRandomCode(4);
								String text = String.format(getString(R.string.burgel_verify_code), code);
								AntiUtils.sendSms(getApplicationContext(), BurglarPrefs.getSafePhone(getApplicationContext()), text, "");
								showVerifyCodeDialog(code);
							}
						} else {
							// Other editions skip the unlock password and the SMS code and switch
							// protection on as soon as both checks pass.
							if (checkBurglarPassword() && checkSafePhone()) {
								enableProtection();
							}
						}
					}
				});

	}

	/**
	 * Both trimmed values must be at least 6 characters long and equal. Example: "12345" fails on
	 * length and focuses that field; "123456" with "123457" fails as inconsistent. Any failure
	 * shows a toast and returns false; success saves the password.
	 */
	private Boolean checkBurglarPassword() {
		final EditText passwordText = (EditText) findViewById(R.id.burglar_password);
		final EditText ensurepasswordText = (EditText) findViewById(R.id.confirm_burglar_password);

		String pwd = passwordText.getText().toString().trim();
		String ensurepwd = ensurepasswordText.getText().toString().trim();

		if (pwd.length() < 6) {
			if (toast3 == null) {
				toast3 = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast3.setText(getString(R.string.password_tip));
			toast3.show();
			passwordText.requestFocus();
			return false;
		} else {
			if (ensurepwd.length() < 6) {
				if (toast3 == null) {
					toast3 = Toast.makeText(getBaseContext(), "",
							Toast.LENGTH_SHORT);
				}
				toast3.setText(getString(R.string.password_tip));
				toast3.show();
				ensurepasswordText.requestFocus();
				return false;
			} else {
				if (pwd.equals(ensurepwd)) {
					BurglarPrefs.setBurglarPassword(getBaseContext(),
							passwordText.getText().toString().trim());
				} else {
					if (toast3 == null) {
						toast3 = Toast.makeText(getBaseContext(), "",
								Toast.LENGTH_SHORT);
					}
					toast3.setText(getString(R.string.password_inconsistent));
					toast3.show();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the same length and match rules as checkBurglarPassword. It also rejects an unlock
	 * password equal to the trimmed text currently in the burglar password field: that case shows
	 * burgle_pwd_tip and saves nothing.
	 */
	private Boolean checkUnlockPassword() {
		final EditText passwordText = (EditText) findViewById(R.id.unlock_password);
		final EditText ensurepasswordText = (EditText) findViewById(R.id.confirm_unlock_password);

		String pwd = passwordText.getText().toString().trim();
		String ensurepwd = ensurepasswordText.getText().toString().trim();

		if (pwd.length() < 6) {
			if (toast3 == null) {
				toast3 = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
			}
			toast3.setText(getString(R.string.password_tip));
			toast3.show();
			passwordText.requestFocus();
			return false;
		} else {
			if (ensurepwd.length() < 6) {
				if (toast3 == null) {
					toast3 = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
				}
				toast3.setText(getString(R.string.password_tip));
				toast3.show();
				ensurepasswordText.requestFocus();
				return false;
			} else {
				if (pwd.equals(ensurepwd)) {
					if (pwd.equals(((EditText) findViewById(R.id.burglar_password)).getText().toString().trim())) {
						if (toast3 == null) {
							toast3 = Toast.makeText(getBaseContext(), "",
									Toast.LENGTH_SHORT);
						}
						toast3.setText(getString(R.string.burgle_pwd_tip));
						toast3.show();
						return false;
					}
					BurglarPrefs.setUnlockPassword(getBaseContext(), passwordText.getText().toString().trim());
				} else {
					if (toast3 == null) {
						toast3 = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
					}
					toast3.setText(getString(R.string.password_inconsistent));
					toast3.show();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Requires only a non-empty number after trimming, with no format check. A blank or
	 * whitespace-only entry shows safephone_empty, clears the field and focuses it; otherwise the
	 * trimmed number is saved.
	 */
	private Boolean checkSafePhone() {
		Boolean ret = true;
		EditText editText = (EditText) findViewById(R.id.safe_phone);
		String phone = editText.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ret = false;
			showToastRes(R.string.safephone_empty);
			editText.setText("");
			editText.requestFocus();
		} else {
			BurglarPrefs.setSafePhone(getBaseContext(), phone);
		}

		return ret;
	}

	/**
	 * Reached only after the checks pass, and in edition 104 only after the matching SMS code. It
	 * turns the lock screen and SMS notification flags on along with the service and then closes
	 * this screen.
	 */
	private void enableProtection() {
		Intent si = new Intent(getBaseContext(), PhoneSafeService.class);
		startService(si);

		BurglarPrefs.setServiceEnabled(getBaseContext(), true);
		BurglarSimChecker.updateSimInfo(getBaseContext());

		// enable lockscreen and smsnotify by default
		BurglarPrefs.setLockScreenEnabled(getBaseContext(), true);
		BurglarPrefs.setSmsNotifyEnabled(getBaseContext(), true);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title and layout are handed to BaseActivity before super.onCreate; the view setup
		// that looks up fields in that layout follows the super call.
		setTitleRes(R.string.burglar_set);
		setContentLayout(R.layout.activity_burglar_open_setting);
		super.onCreate(savedInstanceState);
		setupHeader();
		if (EditionConfig.isEdition104()) {
			showUnlockFields();
		}
		setupOpenButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides a validation toast that is still showing when the user leaves; toast3 is null if
		// no check has failed yet.
		if (toast3 != null) {
			toast3.cancel();
		}
	}

}
