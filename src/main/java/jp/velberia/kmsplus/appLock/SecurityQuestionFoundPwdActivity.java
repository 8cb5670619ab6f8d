/*
 * Lets the user recover the app lock password by answering a stored security question. setupViews
 * loads the questions from SecurityQuestionStore, shows their text in a spinner and keeps the
 * chosen text in selectedQuestion. The OK handler compares the trimmed answer with the stored
 * answer of every entry whose question matches. On a match it opens
 * SecurityQuestionResetPwdActivity and finishes, so Back does not return here; otherwise it shows
 * a toast.
 */
package jp.velberia.kmsplus.appLock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import h2.BaseActivity;

import j2.SecurityQuestion;
import j2.SecurityQuestionStore;

import java.util.ArrayList;

public class SecurityQuestionFoundPwdActivity extends BaseActivity {

    public Spinner questionSpinner;
    public Button okButton;
    public Button cancelButton;
    public EditText answerInput;
    public String selectedQuestion = "";
    public SecurityQuestionStore questionRepository;
    public ArrayList<SecurityQuestion> questionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is handed to BaseActivity before super.onCreate, and the views are looked up
        // only afterwards, in setupViews.
        setTitleRes(R.string.app_lock_title);
        setContentLayout(R.layout.activity_applock_securityquestion_found_password);
        super.onCreate(savedInstanceState);
        setupViews();
    }


    public final void setupViews() {
        questionRepository = new SecurityQuestionStore(getBaseContext());

        answerInput = (EditText) findViewById(R.id.securityAnswer_1);

        questionList=questionRepository.getQuestions();
        // Index 0 is read before any selection so that selectedQuestion matches the spinner's
        // initial item; an empty question list throws here.
        selectedQuestion = questionList.get(0).getQuestion();
        ArrayList<String> questions = new ArrayList<String>();
        for (int i=0;i<questionList.size();i++) {
            questions.add(questionList.get(i).getQuestion());
        }

        questionSpinner = (Spinner) findViewById(R.id.securityQuestion_1);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, questions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(adapter);
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // position indexes questionList directly because the adapter's list was built from
                // it in the same order.
                selectedQuestion = questionList.get(position).getQuestion();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        okButton=(Button) findViewById(R.id.securityQuestion_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(answerInput.getText().toString().trim())){
                    // Every entry with the selected question text is checked, so duplicate
                    // question texts can each show a wrong-answer toast or each start the reset
                    // screen.
                    for (int i=0;i<questionList.size();i++) {
                        if(questionList.get(i).getQuestion().equals(selectedQuestion)){
                            // The comparison is exact and case-sensitive, and only the input is
                            // trimmed: a stored Tokyo matches the input " Tokyo " but not tokyo.
                            if(questionList.get(i).getAnswer().equals(answerInput.getText().toString().trim())){
                                    Intent intent = new Intent(getBaseContext(), SecurityQuestionResetPwdActivity.class);
                                    startActivity(intent);
                                    finish();
                            }else{
                                Toast.makeText(getBaseContext(), getString(R.string.applock_securityquestion_wrong_answer), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }else{
                    // Blank or whitespace-only input puts an error on the field and shows the same
                    // message as a toast.
                    answerInput.setError(getString(R.string.applcok_securityquestion_input_answer));
                    Toast.makeText(getBaseContext(), getString(R.string.applcok_securityquestion_input_answer), Toast.LENGTH_LONG).show();
                }

            }
        });

        cancelButton=(Button) findViewById(R.id.securityQuestion_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityQuestionFoundPwdActivity.this.finish();
            }
        });
    }

}
