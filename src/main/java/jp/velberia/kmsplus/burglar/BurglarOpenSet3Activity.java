/*
 * Third setup step: collects the safe phone number, refilling the field from BurglarPrefs on each
 * resume. A non-blank number is saved trimmed. The step then moves to BurglarOpenSet4Activity, or
 * returns RESULT_OK to a "PhoneExamMainActivity" caller. The header action goes back to step 2, or
 * sets result 0 for that caller.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

public class BurglarOpenSet3Activity extends BurglarOpenSetBase {

    private EditText safePhoneInput;

    /**
     * Returns true for any non-blank trimmed text. Blank or whitespace-only input shows a toast,
     * empties the field and puts focus back on it.
     */
    private Boolean checkSafePhone() {
        Boolean ok = false;

        String safePhone = safePhoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(safePhone)) {
            showToastRes(R.string.safephone_empty);
            safePhoneInput.setText("");
            safePhoneInput.requestFocus();
        } else {
            ok = true;
        }

        return ok;

    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(0, getIntent());
        } else {
            Intent prev = new Intent(BurglarOpenSet3Activity.this, BurglarOpenSet2Activity.class);
            startActivity(prev);
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }

        // Reached in both branches, so the header action always leaves this step.
        finish();
    }

    @Override
    protected void onProceed() {
        super.onProceed();

        if (checkSafePhone()) {
            // The number is read and trimmed again here, so the value saved is the one
            // checkSafePhone accepted.
            BurglarPrefs.setSafePhone(getBaseContext(), safePhoneInput.getText().toString().trim());

            if (getFrom().equals("PhoneExamMainActivity")) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Intent nextSet = new Intent(BurglarOpenSet3Activity.this, BurglarOpenSet4Activity.class);
                startActivity(nextSet);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_set);
        setContentLayout(R.layout.activity_burglar_open_setting3);
        bindCancelClick();
        super.onCreate(savedInstanceState);

        safePhoneInput = (EditText) findViewById(R.id.safe_phone);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the stored number on every resume, so text typed before leaving the screen is
        // replaced by the saved value.
        safePhoneInput.setText(BurglarPrefs.getSafePhone(BurglarOpenSet3Activity.this));
    }

}
