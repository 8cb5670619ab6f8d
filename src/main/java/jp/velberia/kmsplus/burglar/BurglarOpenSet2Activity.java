/*
 * Second setup step: the user enters the anti-theft password twice and it is stored only if it
 * differs from the saved unlock password. A successful save goes to BurglarOpenSet3Activity, or
 * returns RESULT_OK to a "PhoneExamMainActivity" caller. The header action goes back to step 1, or
 * cancels for that caller.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

public class BurglarOpenSet2Activity extends BurglarOpenSetBase {

    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * Same field binding as step 1, pre-set with the stored anti-theft password.
     */
    private void initBurglarPasswordFields() {
        passwordInput = (EditText) findViewById(R.id.burglar_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_burglar_password);
        String pwd = BurglarPrefs.getBurglarPassword(getBaseContext());
        super.bindClearingField(passwordInput, confirmPasswordInput, pwd);

    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(0, getIntent());
            finish();
        } else {
            // Goes back by starting step 1 again and finishing this one, with a slide to the
            // right.
            Intent prev = new Intent(BurglarOpenSet2Activity.this, BurglarOpenSet1Activity.class);
            startActivity(prev);
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    @Override
    protected void onProceed() {
        super.onProceed();

        // Trimmed before the comparison, in the same way step 1 trimmed the unlock password, so "
        // 1234 " and a stored "1234" count as equal.
        String unlockPwd = passwordInput.getText().toString().trim();
        if (validatePasswords(passwordInput, confirmPasswordInput)) {

            // 防盗密码不能与解锁密码相同
            String pwd = BurglarPrefs.getUnlockPassword(this);
            // Equal passwords are rejected with a toast and nothing is saved, so the user stays on
            // this step.
            if (pwd.equals(unlockPwd)) {
                Toast.makeText(this, getString(R.string.burgle_pwd_tip), Toast.LENGTH_SHORT).show();
            } else {
                BurglarPrefs.setBurglarPassword(this, unlockPwd);
                if (getFrom().equals("PhoneExamMainActivity")) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    Intent nextSet = new Intent(BurglarOpenSet2Activity.this, BurglarOpenSet3Activity.class);
                    startActivity(nextSet);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_set);
        setContentLayout(R.layout.activity_burglar_open_setting1);
        bindCancelClick();
        super.onCreate(savedInstanceState);

        this.initBurglarPasswordFields();
    }

}
