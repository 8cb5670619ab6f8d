package jp.velberia.kmsplus.appLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

import j2.SecurityQuestion;
import j2.SecurityQuestionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppLockTestSupport.setPassword(app, "old1");
    }

    private void saveQuestions() {
        SecurityQuestionStore store = new SecurityQuestionStore(app);
        store.open();
        store.reset();
        store.save(new SecurityQuestion("Q1", "dog"));
        store.save(new SecurityQuestion("Q2", "tokyo"));
        store.save(new SecurityQuestion("Q3", "pizza"));
    }

    @Test
    public void rightAnswerLeadsToAResetThatTheCheckersRead() throws Exception {
        saveQuestions();
        SecurityQuestionFoundPwdActivity found = Robolectric.buildActivity(SecurityQuestionFoundPwdActivity.class).setup().get();
        ((EditText) found.findViewById(R.id.securityAnswer_1)).setText("dog");
        found.findViewById(R.id.securityQuestion_ok).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityQuestionResetPwdActivity.class.getName(), next.getComponent().getClassName());

        SecurityQuestionResetPwdActivity reset = Robolectric.buildActivity(SecurityQuestionResetPwdActivity.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.securityquestion_reset_newpassword)).setText("new2");
        ((EditText) reset.findViewById(R.id.securityquestion_reset_confirmpassword)).setText("new2");
        reset.findViewById(R.id.securityQuestion_ok).performClick();
        assertTrue(reset.isFinishing());
        String expected = AppLockTestSupport.storedPassword(app);
        AppLockTestSupport.setPassword(app, "new2");
        assertEquals(AppLockTestSupport.storedPassword(app), expected);
    }

    @Test
    public void wrongAnswerOrMismatchedPasswordsChangeNothing() throws Exception {
        saveQuestions();
        String before = AppLockTestSupport.storedPassword(app);
        SecurityQuestionFoundPwdActivity found = Robolectric.buildActivity(SecurityQuestionFoundPwdActivity.class).setup().get();
        ((EditText) found.findViewById(R.id.securityAnswer_1)).setText("cat");
        found.findViewById(R.id.securityQuestion_ok).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        SecurityQuestionResetPwdActivity reset = Robolectric.buildActivity(SecurityQuestionResetPwdActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.securityquestion_reset_newpassword)).setText("new2");
        ((EditText) reset.findViewById(R.id.securityquestion_reset_confirmpassword)).setText("new3");
        reset.findViewById(R.id.securityQuestion_ok).performClick();
        assertEquals(before, AppLockTestSupport.storedPassword(app));
    }
}
