/*
 * Lets the user choose three different security questions from a string-array resource and enter
 * an answer to each, then writes them to a SecurityQuestionStore. initViews opens the store, seeds
 * question1 to question3 from the first three array entries, and gives each spinner a listener
 * that rejects a question already held by another spinner by reselecting its previous one. The OK
 * handler checks that the questions differ and that each trimmed answer is non-empty and at most
 * 20 characters, resets the store, saves the three pairs in order and, if all saves succeed, sets
 * the "securityquestion_flag" setting. OK, cancel, back and the title back listener all return to
 * AppLockActivity with clear-top and finish.
 */
package jp.velberia.kmsplus.appLock;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import h2.BaseActivity;

import j2.SecurityQuestion;
import j2.SecurityQuestionStore;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class SecurityQuestionSetActivity extends BaseActivity {

    /**
     * Text of the question each spinner has accepted; clashes are found by comparing these strings
     * with equals, so two array entries with identical text count as the same question.
     */
    public String question1;
    public String question2;
    public String question3;

    public EditText answerInput1;
    public EditText answerInput2;
    public EditText answerInput3;

    public Spinner questionSpinner1;
    public Spinner questionSpinner2;
    public Spinner questionSpinner3;

    public Button okButton;
    public Button cancelButton;

    public SecurityQuestionStore store;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Title, layout and back listener are set before super.onCreate, and initViews runs only
        // after it, so its findViewById lookups come after the base class setup.
        setTitleRes(R.string.app_lock_title);
        setContentLayout(R.layout.activity_applock_securityquestion_set);
        // cancelListener is a field initialiser, so it is already assigned when onCreate runs and
        // is not null here.
        setBackListener(cancelListener);

        super.onCreate(savedInstanceState);
        initViews();
    }
    @Override
    public void onBackPressed() {

        Log.d("SecurityQuestionSet", "backpressed");
        // Same exit as the cancel button, so selections and answers not yet saved are dropped.
        AppUtils.startActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
        finish();                                                                             
    }

    public final void initViews() {

        store = new SecurityQuestionStore(getBaseContext());

        final PrivacySettings prefs = new PrivacySettings(this);
        // The store is opened here, before the OK handler can call reset and save on it.
        store.open();

        answerInput1 = (EditText) findViewById(R.id.securityAnswer_1);
        answerInput2 = (EditText) findViewById(R.id.securityAnswer_2);
        answerInput3 = (EditText) findViewById(R.id.securityAnswer_3);
        //get question
        final String[] questions = getResources().getStringArray(R.array.app_lock_security_question);
        // These defaults match the starting spinner positions 0, 1 and 2, so the first selection
        // callbacks find no clash.
        this.question1 = questions[0];
        this.question2 = questions[1];
        this.question3 = questions[2];
        //first question spinner          
        questionSpinner1 = (Spinner) findViewById(R.id.securityQuestion_1);
        questionSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                
                // On a clash the spinner moves back to the index of its last accepted question,
                // which fires this listener again with a question that passes. Example: question1
                // is entry 0 and question2 is entry 1; picking entry 1 here shows a toast, the
                // loop finds entry 0, and setSelection(0) leaves question1 as entry 0.
                if (!checkQuestionAvailable(questions[position], 1)) {
                    for (int i = 0; i < questions.length; i++) {
                        if (question1.equals(questions[i])) {
                            questionSpinner1.setSelection(i);
                            return;
                        }
                    }
                    // Reached only if the previous question is not in the array; question1 then
                    // stays as it was.
                    return;
                }
                // Only a question that passed the check is stored.
                question1 = questions[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        //second question spinner
        questionSpinner2 = (Spinner) findViewById(R.id.securityQuestion_2);
        // Starts on entry 1 to match question2's seed; spinner 3 does the same with entry 2.
        questionSpinner2.setSelection(1);
        questionSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               
                // Same revert-on-clash logic as spinner 1, checked against question1 and
                // question3.
                if (!checkQuestionAvailable(questions[position], 2)) {
                    for (int i = 0; i < questions.length; i++) {
                        if (question2.equals(questions[i])) {
                            questionSpinner2.setSelection(i);
                            return;
                        }
                    }
                    return;
                }
                question2 = questions[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        //third question spinner
        questionSpinner3 = (Spinner) findViewById(R.id.securityQuestion_3);
        questionSpinner3.setSelection(2);
        questionSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                
                // Same revert-on-clash logic, checked against question1 and question2.
                if (!checkQuestionAvailable(questions[position], 3)) {
                    for (int i = 0; i < questions.length; i++) {
                        if (question3.equals(questions[i])) {
                            questionSpinner3.setSelection(i);
                            return;
                        }
                    }
                    return;
                }
                question3 = questions[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        okButton = (Button) findViewById(R.id.securityQuestion_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The || short-circuits, so when two questions match, the answers are not checked
                // and no field errors are set.
                if (!isQuestionsValid() || !isAnswersValid()) {
                    return;
                }

                // reset runs before the first save; a later failed save returns with a toast, does
                // not undo saves already made in this handler and leaves the flag unset.
                store.reset();

                // Answers are trimmed the same way isAnswersValid trims them, so the stored text
                // is what passed validation.
                SecurityQuestion firstQuestion = new SecurityQuestion(question1, answerInput1
                        .getText().toString().trim());

                if (!store.save(firstQuestion)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.applock_add_question_failed), Toast.LENGTH_LONG).show();
                    return;
                }

                SecurityQuestion secondQuestion = new SecurityQuestion(question2, answerInput2
                        .getText().toString().trim());

                if (!store.save(secondQuestion)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.applock_add_question_failed), Toast.LENGTH_LONG).show();
                    return;
                }

                SecurityQuestion thirdQuestion = new SecurityQuestion(question3, answerInput3
                        .getText().toString().trim());

                if (!store.save(thirdQuestion)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.applock_add_question_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                // remember that the security questions have been set
                prefs.putBooleanSetting("securityquestion_flag", true);
                Toast.makeText(getBaseContext(),
                        getString(R.string.applock_add_question_success), Toast.LENGTH_LONG).show();

                AppUtils.startActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
                finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.securityQuestion_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppUtils.startActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
                finish();
            }
        });
    }

    /**
     * Shared exit used as the title back listener; like the cancel button it opens AppLockActivity
     * with clear-top and finishes.
     */
    public View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.startActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
            finish();
        }
    };

    /**
     * Final check on OK covering all three pairs; returns false with a long toast if any two
     * selected questions are equal.
     */
    public final boolean isQuestionsValid() {
        if (question1.equals(question2) || question1.equals(question3)
                || question2.equals(question3)) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.applock_securityquestion_same_selection), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Compares the candidate only with the other two spinners' current questions, so a spinner
     * reselecting its own question passes. A currentSpinner outside 1 to 3 matches no case and
     * returns true. It shows a short toast, unlike the long toast in isQuestionsValid.
     */
    public final boolean checkQuestionAvailable(String question, int currentSpinner) {
        
        boolean available = true;

        switch (currentSpinner) {
            case 1:

                if (question.equals(question2) || question.equals(question3)) {
                    available = false;
                }
                break;

            case 2:

                if (question.equals(question1) || question.equals(question3)) {
                    available = false;
                }
                break;

            case 3:

                if (question.equals(question1) || question.equals(question2)) {
                    available = false;
                }
                break;
        }

        if (!available)
            Toast.makeText(getBaseContext(),
                    getString(R.string.applock_securityquestion_same_selection), Toast.LENGTH_SHORT).show();

        return available;
    }

    public final boolean isAnswersValid() {

        // Each blank field gets its own error before the combined check, so every empty answer is
        // marked in one pass; text of only spaces trims to empty and counts as blank. Example:
        // answers "a", "   ", "b" set an error on field 2 only, then the method returns false with
        // one toast.
        if (TextUtils.isEmpty(answerInput1.getText().toString().trim())) {

            answerInput1.setError(getString(R.string.applcok_securityquestion_input_answer));
        }

        if (TextUtils.isEmpty(answerInput2.getText().toString().trim())) {

            answerInput2.setError(getString(R.string.applcok_securityquestion_input_answer));
        }

        if (TextUtils.isEmpty(answerInput3.getText().toString().trim())) {

            answerInput3.setError(getString(R.string.applcok_securityquestion_input_answer));
        }

        if (TextUtils.isEmpty(answerInput1.getText().toString().trim())
                || TextUtils.isEmpty(answerInput2.getText().toString().trim())
                || TextUtils.isEmpty(answerInput3.getText().toString().trim())) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.applcok_securityquestion_input_answer), Toast.LENGTH_LONG)
                    .show();
            return false;
        }

        // answers may be at most 20 characters long
        if (answerInput1.getText().toString().trim().length() > 20
                || answerInput2.getText().toString().trim().length() > 20
                || answerInput3.getText().toString().trim().length() > 20) {
            // The limit applies to trimmed text measured with String.length: "  abc  " counts as
            // 3, and a 21-character answer lands here with a long toast.
            Toast.makeText(getBaseContext(),
                    getString(R.string.applcok_securityquestion_check_answer), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }
}
