package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.velberia.kmsplus.debug.BugActivity;
import jp.velberia.kmsplus.debug.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Test
	public void appScreenShowsTheHeaderTitleAndBackFinishes() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		assertEquals(300, EditionConfig.edition);
		AppLogSetActivity activity = Robolectric.buildActivity(AppLogSetActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.layout_header_title);
		assertEquals(activity.getString(R.string.app_log_title), title.getText().toString());
		activity.findViewById(R.id.layout_header_backbutton_layout).performClick();
		assertTrue(activity.isFinishing());
	}

	private static class KeptAliveCrashHandler extends CrashHandler {
		KeptAliveCrashHandler(Context context) {
			super(context);
		}

		@Override
		protected void terminateProcess() {
		}
	}

	@Test
	public void crashShowsTheTraceOnADebuggableBuildElseSchedulesARestart() {
		Application app = RuntimeEnvironment.getApplication();
		new KeptAliveCrashHandler(app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(NewMainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		new KeptAliveCrashHandler(app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Intent bug = shadowOf(app).getNextStartedActivity();
		assertEquals(BugActivity.class.getName(), bug.getComponent().getClassName());
		assertTrue(bug.getStringExtra("bug.message").contains("boom"));
	}
}
