/*
 * Signs a user up for the anti-theft account or logs them in, or skips straight to
 * BurglarMainActivity when an account name is already stored. currentMode switches between the
 * sign-up and login forms. The OK button validates the fields, throttles repeats through the
 * static lastClickTime, and sends a parameter map to ServerApi.login or ServerApi.register. The
 * verify code button requests a code and disables itself. A pool thread then sleeps 30 seconds and
 * posts a message that the handler uses to re-enable the button.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.mguardprooem12.R;

import h2.ActivityTracker;
import h2.AccountInfo;
import h2.AppNavigator;
import h2.BaseActivity;
import h2.ServerApi;

import java.util.HashMap;
import java.util.Map;

public class BurglarLoginActivity extends BaseActivity {
	public final String tag = "BurglarLogin";
	
	public EditText passwordEdit = null;
	public EditText confirmPasswordEdit = null;
	public EditText userIdEdit = null;
	public EditText verifyCodeEdit = null;
	public Button cancelButton = null;
	public Button okButton = null;
	public Button signUpButton = null;
	public Button verifyButton = null;
	public Button forgetPasswordButton = null;
	public View verifyLayout = null;
	
	/**
	 * Static, so the throttle is shared by every instance of this screen and survives recreating
	 * it.
	 */
	public static long lastClickTime;
	public static long clickInterval = 2000;
	
	// Re-enables the verify code button when the wait is over
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler was built with the no-argument constructor while the activity was being
			// constructed, so this runs on that thread's looper rather than on the pool thread
			// that sent the message. The only message handled is what 1.
			if (msg.what == 1) {
				verifyButton.setClickable(true);
				verifyButton.setBackground(getDrawable(R.drawable.circle_button_background_blue));
			}
		}
	};
	
	/**
	 * The switching code assigns the literals "signup" and "login" directly, so these field values
	 * must stay identical to those literals.
	 */
	public String signupMode = "signup";
	public String loginMode = "login";
	public String currentMode = "signup";
	
	/**
	 * Both checks run even when the first fails, so a bad format and a mismatch can each show a
	 * toast. The format check uses trimmed text, while the sign-up match compares the untrimmed
	 * fields, so a trailing space in only one field fails the match.
	 */
	public final boolean checkPassword() {
		boolean good = true;
		
		String password = passwordEdit.getText().toString().trim();
		boolean match = AppNavigator.isValidPassword(password);
		if (!match) {
			good = false;
			Toast.makeText(getBaseContext(), R.string.burglar_password_check_format, Toast.LENGTH_LONG).show();
		}
		
		if (currentMode.equals("signup")) {
			password = passwordEdit.getText().toString();
			String confirmPassword = confirmPasswordEdit.getText().toString();
			if (! password.equals(confirmPassword)) {
				good = false;
				Toast.makeText(getBaseContext(), R.string.burglar_password_check_confirm, Toast.LENGTH_LONG).show();
			}
		}
		
		return good;
	}
	
	/**
	 * Same pattern as checkPassword: trims the user id, validates it with
	 * AppNavigator.isValidUserId and shows a toast when it fails.
	 */
	public final boolean checkUserId() {
		boolean good = true;
		
		String password = userIdEdit.getText().toString().trim();
		boolean match = AppNavigator.isValidUserId(password);
		if (!match) {
			good = false;
			Toast.makeText(getBaseContext(), R.string.burglar_userId_check_format, Toast.LENGTH_LONG).show();
		}
		return good;
	}
	
	public void initViews() {
		passwordEdit = (EditText)findViewById(R.id.burglarPassword);
		confirmPasswordEdit = (EditText)findViewById(R.id.burglarConfirmPassword);
		userIdEdit = (EditText)findViewById(R.id.burglarName);
		verifyCodeEdit = (EditText)findViewById(R.id.burglarVerifyCode);
		cancelButton = (Button)findViewById(R.id.burglarCancelButton);
		okButton = (Button)findViewById(R.id.burglarOkButton);
		signUpButton = (Button)findViewById(R.id.burglarSignUpButton);
		verifyButton = (Button)findViewById(R.id.burglarVerifyCodeButton);
		verifyLayout = findViewById(R.id.burglar_verify_code_layout);
		forgetPasswordButton = (Button)findViewById(R.id.burglarForgetPasswordButton);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(ServerApi.forgetPasswordUrl + AppNavigator.getLanguage(getBaseContext()));
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(intent);				}

		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {
				// Ignore repeated clicks within the click interval
				long currentClickTime=System.currentTimeMillis();
				long duration = currentClickTime-lastClickTime;
				if (lastClickTime > 0 && duration < clickInterval) {
					Log.d("BurglarLogin", "clicked too many times!");
					return;
				}
				// The time is recorded before validation, so a click that fails validation still
				// starts a new two-second window; ignored clicks leave it unchanged. With clicks
				// at 1000, 2500 and 3100 ms, the second is ignored (1500 ms) and the third passes
				// (2100 ms).
				lastClickTime = currentClickTime;
				
				if (! checkUserId()) {
					return;
				}
				if (! checkPassword()) {
					return;
				}
			
				// Only sign-up needs a verification code; login skips this check.
				if (currentMode.equals(signupMode)) {
					String code = verifyCodeEdit.getText().toString().trim();
					if (code.equals("")) {
						Toast.makeText(getBaseContext(), getString(R.string.burglar_failed_verify), Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// Both requests share these four fields, and sign-up adds the confirmation and the
				// code below.
				String deviceid = AccountInfo.getDeviceId(getBaseContext());
				Map<String, String> params = new HashMap<String, String>();
	    		params.put("device_id", deviceid);
	    		params.put("email", userIdEdit.getText().toString().trim());
	    		params.put("password", passwordEdit.getText().toString().trim());
	    		params.put("lang", AppNavigator.getLanguage(getBaseContext()));
				if (currentMode.equals(loginMode)) {
					ServerApi.login(getBaseContext(), params);
				} else {
					params.put("confirm_password", confirmPasswordEdit.getText().toString().trim());
					params.put("confirm_number", verifyCodeEdit.getText().toString().trim());
					ServerApi.register(getBaseContext(), params);
				}
			}
		});
		signUpButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {
				
				// In login mode this switches to sign-up: it shows the confirmation field and
				// verify row and labels the button for login. In sign-up mode it hides them and
				// labels the button for sign-up. All fields are cleared either way, so values
				// typed in one mode are not submitted in the other.
				if (currentMode.equals(loginMode)) {
					currentMode = "signup";
					confirmPasswordEdit.setVisibility(View.VISIBLE);
					signUpButton.setText(R.string.burglar_login);
					verifyLayout.setVisibility(View.VISIBLE);
				} else if (currentMode.equals(signupMode)) {
					currentMode = "login";
					confirmPasswordEdit.setVisibility(View.GONE);
					signUpButton.setText(R.string.burglar_signup);
					verifyLayout.setVisibility(View.GONE);
				}
				passwordEdit.setText("");
				confirmPasswordEdit.setText("");
				userIdEdit.setText("");
				verifyCodeEdit.setText("");
			}
		});
		verifyButton.setOnClickListener(new View.OnClickListener() {
			// Waits 30 seconds, then asks the handler to re-enable the button
			private void waitAndEnable() {
				try {
					Thread.sleep(30000);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {
				if (! checkUserId()) {
					return;
				}
				// The code request is sent only for a valid user id. The button then stays
				// unclickable until the handler receives message 1.
				ServerApi.requestVerifyCode(getBaseContext(), userIdEdit.getText().toString().trim());
				verifyButton.setText(R.string.burglar_resend_verify_code);
				verifyButton.setClickable(false);
				verifyButton.setBackground(getDrawable(R.drawable.circle_button_background_disabled));
				AppContext.getInstance().threadPool.execute(() -> waitAndEnable());
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_burglar_login);
		setTitleText(getString(R.string.title_burglar));
		super.onCreate(savedInstanceState);
		String userName = AccountInfo.getAccountName(getBaseContext());
		// An existing account sends the user straight to the main screen. Views are initialised
		// only when no account name is stored, and tracking runs in both cases.
		if (!userName.equals("")) {
			Intent mainScreenIntent = new Intent(this, BurglarMainActivity.class);
			startActivity(mainScreenIntent);	
			finish();
		} else {
			initViews();
		}
		ActivityTracker.track(getBaseContext(), this.getClass().getSimpleName());
	}
}
