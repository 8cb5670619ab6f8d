package jp.velberia.kmsplus.exam;

import static jp.velberia.kmsplus.anti.AntiTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.AntiTestSupport.installApp;
import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static jp.velberia.kmsplus.anti.AntiTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.anti.AntiTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PhoneExamMainActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AntiTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		installApp(app, "com.example.clean", writeFile(app.getFilesDir(), "clean.apk", "clean app"));
	}

	private Button runCheckUp(final String buttonTag) throws Exception {
		ActivityController<PhoneExamMainActivity> controller =
				Robolectric.buildActivity(PhoneExamMainActivity.class).setup();
		controller.windowFocusChanged(true);
		final Button button = (Button) controller.get().findViewById(R.id.phone_exam_handle_button);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return buttonTag.equals(button.getTag());
			}
		});
		return button;
	}

	@Test
	public void defenseOffIsStateThreeAndOptimizeTurnsItOn() throws Exception {
		PreferenceStore.getInstance(app).setAppInstallDefense(false);

		final Button button = runCheckUp("optimize");
		assertEquals(3, ExamStateStore.getExamState(app));

		button.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "health".equals(button.getTag());
			}
		});
		assertTrue(PreferenceStore.getInstance(app).isAppInstallDefense());
		assertEquals(1, ExamStateStore.getExamState(app));
	}

	@Test
	public void dangerousAppMakesStateTwoAndCleanPhoneStateOne() throws Exception {
		runCheckUp("health");
		assertEquals(1, ExamStateStore.getExamState(app));

		installApp(app, "com.example.bad", writeFile(app.getFilesDir(), "bad.apk", EICAR));
		runCheckUp("optimize");
		assertEquals(2, ExamStateStore.getExamState(app));
	}
}
