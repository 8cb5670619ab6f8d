package jp.velberia.kmsplus.exam;

import static jp.velberia.kmsplus.anti.AntiTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.AntiTestSupport.installApp;
import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static jp.velberia.kmsplus.anti.AntiTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.anti.AntiTestSupport;
import jp.velberia.kmsplus.anti.DangerAppActivity;
import jp.velberia.kmsplus.anti.ScanCache;

@RunWith(RobolectricTestRunner.class)
public class PhoneExamMainActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AntiTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		installApp(app, "com.example.clean", writeFile(app.getFilesDir(), "clean.apk", "clean app"));
	}

	private PhoneExamMainActivity runCheckUp(Intent intent, String buttonTag) throws Exception {
		ActivityController<PhoneExamMainActivity> controller =
				Robolectric.buildActivity(PhoneExamMainActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		waitForButton(controller.get(), buttonTag);
		return controller.get();
	}

	private static Button waitForButton(PhoneExamMainActivity activity, final String buttonTag) throws Exception {
		final Button button = (Button) activity.findViewById(R.id.phone_exam_handle_button);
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

		PhoneExamMainActivity exam = runCheckUp(null, "optimize");
		assertEquals(3, ExamStateStore.getExamState(app));

		waitForButton(exam, "optimize").performClick();
		waitForButton(exam, "health");
		assertTrue(PreferenceStore.getInstance(app).isAppInstallDefense());
		assertEquals(1, ExamStateStore.getExamState(app));
	}

	@Test
	public void homeButtonChecksUpAndHomeShowsTheState() throws Exception {
		Activity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		home.findViewById(R.id.main_phone_check_button).performClick();
		Intent exam = shadowOf(home).getNextStartedActivity();
		assertEquals(PhoneExamMainActivity.class.getName(), exam.getComponent().getClassName());
		runCheckUp(exam, "health");
		assertEquals(1, ExamStateStore.getExamState(app));
		assertEquals(app.getString(R.string.exam_safe), homeScore());

		installApp(app, "com.example.bad", writeFile(app.getFilesDir(), "bad.apk", EICAR));
		final PhoneExamMainActivity check = runCheckUp(exam, "optimize");
		assertEquals(2, ExamStateStore.getExamState(app));
		assertEquals(app.getString(R.string.exam_danger), homeScore());

		// optimize opens the danger list and waits for it
		waitForButton(check, "optimize").performClick();
		final Intent[] list = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ShadowActivity.IntentForResult next = shadowOf(check).getNextStartedActivityForResult();
				if (next != null && next.requestCode == 2) {
					list[0] = next.intent;
				}
				return list[0] != null;
			}
		});
		assertEquals(DangerAppActivity.class.getName(), list[0].getComponent().getClassName());
		ScanCache.getInstance(app).reset();
		Thread.sleep(300);
		shadowOf(check).receiveResult(list[0], Activity.RESULT_OK, list[0]);
		waitForButton(check, "health");
		assertEquals(1, ExamStateStore.getExamState(app));
	}

	private static String homeScore() {
		Activity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		return ((TextView) home.findViewById(R.id.main_phone_check_score)).getText().toString();
	}
}
