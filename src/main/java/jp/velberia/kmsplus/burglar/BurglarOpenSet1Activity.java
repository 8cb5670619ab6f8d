/*
 * First setup step: the user enters the unlock password twice and it is stored trimmed in
 * BurglarPrefs. Normally the step then opens BurglarOpenSet2Activity with a slide. When launched
 * from "PhoneExamMainActivity", it returns RESULT_OK to the caller instead.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

public class BurglarOpenSet1Activity extends BurglarOpenSetBase {

    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * Hands both fields and the stored unlock password to the base class's bindClearingField.
     */
    private void initUnlockPasswordFields() {
        passwordInput = (EditText) findViewById(R.id.unlock_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_unlock_password);

        String pwd = BurglarPrefs.getUnlockPassword(getBaseContext());
        super.bindClearingField(passwordInput, confirmPasswordInput, pwd);

    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(0, getIntent());
        }

        finish();

    }

    @Override
    protected void onProceed() {
        super.onProceed();

        // Saves only after validatePasswords accepts both fields; on failure the screen stays as
        // it is.
        if (validatePasswords(passwordInput, confirmPasswordInput)) {

            BurglarPrefs.setUnlockPassword(this, passwordInput.getText().toString().trim());

            if (getFrom().equals("PhoneExamMainActivity")) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Intent nextSet = new Intent(BurglarOpenSet1Activity.this, BurglarOpenSet2Activity.class);
                startActivity(nextSet);
                finish();
                // Called after startActivity and finish so the move to the next step slides left.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTitleRes(R.string.burglar_set);
        setContentLayout(R.layout.activity_burglar_open_setting2);
        bindCancelClick();

        super.onCreate(savedInstanceState);

        this.initUnlockPasswordFields();
    }

}
