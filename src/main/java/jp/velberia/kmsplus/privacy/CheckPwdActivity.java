/*
 * Asks for, checks and sets the privacy-space password. onCreate reads the show_type extra: 0 runs
 * verification, or creation of a first password when none is stored, and 1 runs a change in which
 * the old password must verify before the new one is saved. Passwords are stored as the hex MD5 of
 * the trimmed input. verifyPassword also accepts the fake-space password when its switch is on,
 * and the result opens PrivacyMainActivity with show_mode 0 or 1.
 */
package jp.velberia.kmsplus.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.appLock.AppLockActivity;

/**
 * 验证隐私保护密码Activity
 */
public class CheckPwdActivity extends BaseActivity {
	/**
	 * 密码输入框
	 */
	private EditText passwordInput = null;

	/**
	 * 密码确认输入框
	 */
	private EditText confirmInput = null;

	/** Editor for 原始密码 */
	private EditText prevPasswordInput = null;

	/**
	 * 确定按钮
	 */
	private Button okButton = null;

	/**
	 * 取消按钮
	 */
	private Button cancelButton = null;

	/**
	 * 提示文字控件
	 */
	private TextView hintView = null;

	/**
	 * 校验密码.
	 *
	 * @param password the password
	 * @return 0=>OK, 1=>Fake-space, -1=>NG.
	 */
	private int verifyPassword(String password) {
		PrivacySettings settings = new PrivacySettings(this);
		String pwdInSettings = settings.getStringSetting("password", null);
		boolean faakSwitch = settings.getBooleanSetting("fake_space_switch", false);
		String fakePwd = settings.getStringSetting("fake_space_password", "");
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The hashed value is the hex string of the MD5 digest of the input bytes in the platform
		// default charset, the same form savePassword writes.
		md5.update(password.getBytes());
		byte[] pwdHash = md5.digest();
		String loginPwd = HexUtils.toHexString(pwdHash);
		// The real password is checked first, so input matching both the real and the fake
		// password yields 0.
		if (pwdInSettings.equals(loginPwd)) {
			showHint(null);
			return 0;
		} else if (faakSwitch && password.equals(fakePwd)) {
			return 1;
		} else{
			showHint(getString(R.string.strPrivacyPwdIncorrect));
			return -1;
		}
	}

	/**
	 * 设定显示模式位模式一（修改密码）
	 */
	private void setupHeader() {
		// 显示原始密码
		prevPasswordInput.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a result of 0 proceeds to saving; a fake-space match (1) does nothing, and
				// a mismatch leaves the incorrect-password hint shown.
				String pwd = prevPasswordInput.getText().toString().trim();
				// 密码正确,修改密码
				if (verifyPassword(pwd) == 0) {
					// 密码保存成功
					if (savePassword()) {
						showToastRes(R.string.strPrivacyResetPasswordSuccess);
						if (EditionConfig.isEdition107()) {
							Intent appLockIntent = new Intent(CheckPwdActivity.this, AppLockActivity.class);
							startActivity(appLockIntent);
						}
						finish();
					}
				}
			}
		});
	}

	/**
	 * 保存密码
	 * @return 是否密码保存成功
	 */
	private boolean savePassword() {
		PrivacySettings settings = new PrivacySettings(this);
		String pwd = passwordInput.getText().toString().trim();
		String confirm = confirmInput.getText().toString().trim();
		int hintResId = 0;
		// Checks run in the order empty, alphanumeric, then confirmation; for example "abc1" with
		// confirmation "abc2" passes the first two and shows the mismatch hint.
		if (pwd.equals("")) {
			hintResId = R.string.strPrivacyPwdCannotBeEmpty;
		} else if(!AppUtils.isAlphanumeric(pwd))	{
			hintResId = R.string.strPrivacyPwdAlphanumeric;
		} else {
			// 密码和密码确认一致
			if (pwd.equals(confirm)) {
				MessageDigest md5 = null;
				try {
					md5 = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				md5.update(pwd.getBytes());
				byte[] pwdHash = md5.digest();
				String loginPwd = HexUtils.toHexString(pwdHash);
				settings.putStringSetting("password", loginPwd);
				return true;
			}
			// 密码和密码确认不一致
			else {
				hintResId = R.string.strPrivacyPwdConfirmIncorrect;
			}
		}
		// Every path that reaches here has set hintResId, so a failed save always shows a hint and
		// returns false.
		showHint(getString(hintResId));
		return false;
	}

	/**
	 * 设定显示模式位模式二（密码校验）
	 */
	private void initVerifyMode() {
		PrivacySettings settings = new PrivacySettings(this);
		String password = settings.getStringSetting("password", null);
		View.OnClickListener l = null;
		// A stored password selects verification with the confirmation field hidden; without one,
		// the same screen creates the first password.
		if (password != null) {
			confirmInput.setVisibility(View.GONE);
			passwordInput.setHint(getString(R.string.strPrivacyInputPassword));
			l =  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CheckPwdActivity.this, PrivacyMainActivity.class);
					//判空
					String pwd = passwordInput.getText().toString().trim(); // 获取用户填写的密码
					if (TextUtils.isEmpty(pwd)) {
						showHint(getString(R.string.strPrivacyInputPassword));
					} else {
						//进入私密空间
						switch (verifyPassword(pwd)) {
							case 0:
								// The real space is opened without finish, leaving this screen on
								// the back stack, while the fake space finishes it; a result of -1
								// adds nothing to the hint verifyPassword showed.
								intent.putExtra("show_mode", 0);
								CheckPwdActivity.this.startActivity(intent);
								break;
							case 1:
								intent.putExtra("show_mode", 1);
								CheckPwdActivity.this.startActivity(intent);
								finish();
								break;
						}
					}
				}
			};
		} else {
			l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (savePassword()) {
						Intent intent = null;
						if (EditionConfig.isEdition107()) {
							intent = new Intent(CheckPwdActivity.this, AppLockActivity.class);
						} else {
							intent = new Intent(CheckPwdActivity.this, PrivacyMainActivity.class);
						}
						startActivity(intent);
						finish();
					}
				}
			};
		}
		okButton.setOnClickListener(l);
	}

	/**
	 * 显示提示语
	 * @param text
	 */
	public void showHint(String text) {
		if (text != null) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(text);
		} else {
			// INVISIBLE rather than GONE keeps the hint's space in the layout.
			hintView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int titleRes = (EditionConfig.isEdition107()?
				R.string.app_lock_title : R.string.title_secret_protect);
		setTitleRes(titleRes);
		setContentLayout(R.layout.activity_privacy_set_privacy_pwd);
		// Title and layout are set before super.onCreate; the findViewById calls below need the
		// layout in place.
		super.onCreate(savedInstanceState);
		passwordInput = (EditText)findViewById(R.id.idPrivacyPwd);
		confirmInput = (EditText)findViewById(R.id.idPrivacyConfirmPwd);
		prevPasswordInput = (EditText)findViewById(R.id.idPrivacyPrevPwd);
		okButton = (Button)findViewById(R.id.idPrivacyOkButton);
		cancelButton = (Button)findViewById(R.id.idPrivacyCancelButton);
		hintView = (TextView)findViewById(R.id.idPrivacyHint);
		// 获取intent传值
		int showType = getIntent().getIntExtra("show_type", 0);
		// A missing show_type defaults to 0, verification; values other than 0 and 1 leave the OK
		// button without a listener.
		switch (showType) {
		// 密码输入（登陆时状态）
		case 0:
			initVerifyMode();
			break;
		// 密码设置（点击修改密码时状态）
		case 1:
			setupHeader();
			break;
		default:
			break;
		}
		// 取消按钮监听器
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		AppUtils.hideOnTextChange(passwordInput, hintView);
		AppUtils.hideOnTextChange(confirmInput, hintView);
		AppUtils.hideOnTextChange(prevPasswordInput, hintView);
		// savePassword still checks isAlphanumeric itself, independently of these input filters.
		AppUtils.filterAlphanumericInput(passwordInput);
		AppUtils.filterAlphanumericInput(confirmInput);
		AppUtils.filterAlphanumericInput(prevPasswordInput);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the main password field is cleared on pause; the confirmation and previous-password
		// fields keep their text.
		if (passwordInput != null) passwordInput.setText("");
	}
}
