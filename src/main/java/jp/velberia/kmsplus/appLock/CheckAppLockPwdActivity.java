/*
 * Sets or resets the master password that AppLockPwdActivity checks, stored in PrivacySettings
 * under "password" as an MD5 hex digest. The intent extra show_type picks the mode. Mode 1 shows
 * the old-password field and requires a match before saving; mode 2 saves and then opens
 * AppLockPwdActivity; 0 or any other value attaches no OK handler. setupHeader does the shared
 * validation and the write, reporting problems through showHint, and text watchers hide the hint
 * as soon as any field changes.
 */
package jp.velberia.kmsplus.appLock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.privacy.PrivacySettings;

/**
 * アプリロックパスワード設定
 */
public class CheckAppLockPwdActivity extends BaseActivity {

	/**
	 * 入力フィールドパスワード初期化
	 */
	private EditText passwordInput;

	/**
	 * 入力フィールドパスワード確認
	 */
	private EditText confirmInput;

	/**
	 * 入力フィールド古いパスワード
	 */
	private EditText prevPasswordInput;

	/**
	 * OKボタン
	 */
	private Button okButton;

	/**
	 * Cancelボタン
	 */
	private Button cancelButton;

	/**
	 * エラーメッセージ
	 */
	private TextView hintView;

	private final String tag = "CheckAppLockPwd";

	/**
	 * The view fields stay null until onCreate looks them up.
	 */
	public CheckAppLockPwdActivity() {
		this.passwordInput = null;
		this.confirmInput = null;
		this.prevPasswordInput = null;
		this.okButton = null;
		this.cancelButton = null;
		this.hintView = null;
	}

	/**
	 * Returns 0 when the MD5 hex of pwd equals the stored master password and 1 when the
	 * fake-space switch is on and pwd equals the fake-space password. Otherwise it returns -1 and
	 * shows the incorrect-password hint. Only 0 clears the hint; 1 leaves it unchanged.
	 */
	private int verifyPassword(String pwd) {
		PrivacySettings pvs = new PrivacySettings(this);
		String masterPwd = pvs.getStringSetting("password", null);

		boolean fakeSpaceStatus = pvs.getBooleanSetting("fake_space_switch", false);
		String fakeSpacePwd = pvs.getStringSetting("fake_space_password", "");

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		messageDigest.update(pwd.getBytes());
		if (masterPwd.equals(HexUtils.toHexString(messageDigest
				.digest()))) {
			showHint(null);

			return 0;
		}
		// The fake-space password is compared as plain text, unlike the hashed master password.
		if (fakeSpaceStatus){
			if (pwd.equals(fakeSpacePwd)){
				return 1;
			}
		}

		showHint(getString(R.string.strPrivacyPwdIncorrect));

		return -1;
	}

	private void initResetMode() {
		prevPasswordInput.setVisibility(View.VISIBLE);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pwd = prevPasswordInput.getText().toString().trim();
				// Only a master-password match allows a reset; a fake-space match (1) does
				// nothing, not even show an error hint.
				if (verifyPassword(pwd) == 0) {
					// setupHeader validates and writes the new password; on failure it has already
					// shown the hint, so the screen simply stays open.
					if (setupHeader()) {
						showToastRes(R.string.strPrivacyResetPasswordSuccess);
						finish();
					}
				}
			}
		});
	}

	private void initVerifyMode() {
		prevPasswordInput.setVisibility(View.GONE);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No old password is asked for here: the entered password is written, then
				// AppLockPwdActivity opens and now finds a stored master password.
				if (setupHeader()) {
					Intent passIntent = new Intent(CheckAppLockPwdActivity.this,
							AppLockPwdActivity.class);
					startActivity(passIntent);
					finish();
				}
			}
		});
	}

	/**
	 * エラーメッセージ表示
	 */
	public void showHint(String s) {
		// A null message hides the hint with INVISIBLE, so its layout space is kept and the form
		// does not shift.
		if (s != null) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(s);
		} else {
			hintView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * すべての入力項目をチェックし、パスワード設定を終了する
	 */
	protected boolean setupHeader() {
		String input1 = "";
		String input2 = "";
		boolean success = true;

		PrivacySettings pvs = new PrivacySettings(this);
		int hintID = R.string.strPrivacyPwdCannotBeEmpty;
		input1 = passwordInput.getText().toString().trim();
		input2 = confirmInput.getText().toString().trim();

		// The loop body runs once and works as a breakable block: the first failing check sets
		// hintID and leaves, and the password is written only when every check passes.
		while (true) {
			// Both inputs were trimmed, so input of only spaces counts as empty; for example, "  "
			// gives the cannot-be-empty hint.
			if (input1.equals("")) {
				hintID = R.string.strPrivacyPwdCannotBeEmpty;
				success = false;
				break;
			}

			if (!AppUtils.isAlphanumeric(input1)) {
				hintID = R.string.strPrivacyPwdAlphanumeric;
				success = false;
				break;
			}

			// Matching is checked after the alphanumeric test, so a mismatched pair containing a
			// bad character reports the alphanumeric error first.
			if (!input1.equals(input2)) {
				hintID = R.string.strPrivacyPwdConfirmIncorrect;
				success = false;
				break;
			}

			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			messageDigest.update(input1.getBytes());
			// 新しいパスワードを書き込む
			pvs.putStringSetting("password", HexUtils.toHexString(messageDigest
					.digest()));
			break;
		}

		if (success == false) {
			showHint(getString(hintID));
		}

		return success;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate");
		setContentLayout(R.layout.activity_app_lock_set_pwd);
		setTitleRes(R.string.app_lock_title);

		super.onCreate(savedInstanceState);

		Intent intent = getIntent(); // インテントを取得する
		// A missing extra defaults to 0, which falls through the switch and leaves the OK button
		// without a listener.
		int mode = intent.getIntExtra("show_type", 0);

		passwordInput = (EditText) findViewById(R.id.idAppLockPwd);
		confirmInput = (EditText) findViewById(R.id.idAppLockConfirmPwd);
		prevPasswordInput = (EditText) findViewById(R.id.idAppLockPrevPwd);

		okButton = (Button) findViewById(R.id.idAppLockSetPwdOkButton);
		cancelButton = (Button) findViewById(R.id.idAppLockCancelButton);

		hintView = (TextView) findViewById(R.id.idAppLockHint);

		switch (mode) {
			case 0:
				break;
			case 1:
				initResetMode();
				break;
			case 2:
				initVerifyMode();
				break;
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Editing any of the three fields hides whatever hint the last attempt left.
		AppUtils.hideOnTextChange(passwordInput, hintView);
		AppUtils.hideOnTextChange(confirmInput, hintView);
		AppUtils.hideOnTextChange(prevPasswordInput, hintView);

		AppUtils.filterAlphanumericInput(passwordInput);
		AppUtils.filterAlphanumericInput(confirmInput);
		AppUtils.filterAlphanumericInput(prevPasswordInput);
	}
}
