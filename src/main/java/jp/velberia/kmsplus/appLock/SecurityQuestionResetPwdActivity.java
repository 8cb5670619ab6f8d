/*
 * Sets a new app lock password after the security question check. The OK handler runs
 * isPasswordValid, which marks each failing field and shows one toast. Only when that returns true
 * is the trimmed new password hashed with MD5, stored as a hex string under the "password" key in
 * PrivacySettings, and the screen finished. Cancel finishes without touching the stored value.
 */
package jp.velberia.kmsplus.appLock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import h2.BaseActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class SecurityQuestionResetPwdActivity extends BaseActivity {


    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public Button resetOkButton;
    public Button resetCancelButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_lock_title);
        setContentLayout(R.layout.activity_applock_securityquestion_reset_password);
        super.onCreate(savedInstanceState);

        setupViews();
    }


    public final void setupViews() {
        // store is final so that the click listener below can capture it.
        final PrivacySettings store = new PrivacySettings(this);

        newPasswordInput = (EditText) findViewById(R.id.securityquestion_reset_newpassword);

        confirmPasswordInput = (EditText) findViewById(R.id.securityquestion_reset_confirmpassword);


        resetOkButton=(Button) findViewById(R.id.securityQuestion_ok);
        resetOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPasswordValid()){
                    MessageDigest md5 = null;
                    try {
                        md5 = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // getBytes uses the platform default charset; the resulting 16-byte MD5 digest
                    // is written as text by HexUtils.toHexString.
                    md5.update(newPasswordInput.getText().toString().trim().getBytes());
                    byte[] encpwd = md5.digest();
                    store.putStringSetting("password", HexUtils.toHexString(encpwd));
                    finish();
                }
            }
        });

        resetCancelButton=(Button) findViewById(R.id.securityQuestion_cancel);
        resetCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityQuestionResetPwdActivity.this.finish();
            }
        });
    }

    /**
     * Runs the checks in a fixed order and toasts only the first rule that fails: both fields
     * filled, both alphanumeric according to AppUtils.isAlphanumeric, then equal after trimming.
     * Field errors are set separately, so both fields can be marked at once.
     */
    public final boolean isPasswordValid(){
        int errorMsgId = R.string.app_lock_input_pwd;
        boolean passwordValid = true;

        /*Check the input*/
        if(TextUtils.isEmpty(newPasswordInput.getText().toString().trim())){
            newPasswordInput.setError(getString(R.string.app_lock_input_pwd));
        }

        if(TextUtils.isEmpty(confirmPasswordInput.getText().toString().trim())){
            confirmPasswordInput.setError(getString(R.string.app_lock_input_pwd));
        }

        // Empty fields return early, so the alphanumeric checks below never see an empty string.
        if(TextUtils.isEmpty(newPasswordInput.getText().toString().trim())||TextUtils.isEmpty(confirmPasswordInput.getText().toString().trim())){
            Toast.makeText(getBaseContext(), getString(errorMsgId), Toast.LENGTH_LONG).show();
            return false;
        }

        if(!AppUtils.isAlphanumeric(newPasswordInput.getText().toString().trim())){
            newPasswordInput.setError(getString(R.string.strPrivacyPwdAlphanumeric));
        }

        if(!AppUtils.isAlphanumeric(confirmPasswordInput.getText().toString().trim())){
            confirmPasswordInput.setError(getString(R.string.strPrivacyPwdAlphanumeric));
        }

        // If either field fails the alphanumeric test, this message is the one the toast below
        // shows.
        if (!(AppUtils.isAlphanumeric(newPasswordInput.getText().toString().trim())) || !(AppUtils.isAlphanumeric(confirmPasswordInput.getText().toString().trim()))) {
            passwordValid=false;
            errorMsgId=R.string.strPrivacyPwdAlphanumeric;
        }


        // The match check runs only if the alphanumeric check passed, so its message never
        // replaces that one; for example, abc1 and abc2 pass both earlier checks and fail here.
        if(passwordValid && !(newPasswordInput.getText().toString().trim()).equals(confirmPasswordInput.getText().toString().trim())){
            passwordValid=false;
            errorMsgId=R.string.strPrivacyPwdConfirmIncorrect;
        }

        /*Indicate the failed reason*/
        if (!passwordValid) {
            Toast.makeText(getBaseContext(), getString(errorMsgId), Toast.LENGTH_LONG).show();
        }


        return passwordValid;
    }

}
