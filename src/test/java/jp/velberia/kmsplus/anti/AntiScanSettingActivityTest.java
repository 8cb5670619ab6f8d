package jp.velberia.kmsplus.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import jp.velberia.kmsplus.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AntiScanSettingActivityTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		AntiTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void switchesAndDailyModeAreSavedAndArmTheAlarm() throws Exception {
		AntiScanSettingActivity activity = Robolectric.buildActivity(AntiScanSettingActivity.class).setup().get();
		PreferenceStore store = PreferenceStore.getInstance(app);

		click((ListView) activity.findViewById(R.id.listview1), 1);
		assertTrue(store.isDeepScan());
		click((ListView) activity.findViewById(R.id.listview1), 0);
		assertFalse(store.isAppInstallDefense());

		ListView schedule = (ListView) activity.findViewById(R.id.listview2);
		click(schedule, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView modes = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		click(modes, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, store.getScheduleScanMode());
		assertFalse(dialog.isShowing());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(24L * 60 * 60 * 1000, alarm.interval);
		{
			TextView mode = (TextView) schedule.getAdapter().getView(0, null, schedule)
					.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
			assertEquals("Daily", mode.getText().toString());
		}
	}

	@Test
	public void weeklyRunsOnTheChosenDayAndTimeAndOffCancels() {
		PreferenceStore store = PreferenceStore.getInstance(app);
		store.setScheduleScanMode(0);
		store.setScheduleScanDate(Calendar.WEDNESDAY);
		store.setScheduleScanTime(3, 30);
		AntiScanManager.scheduleScan(app);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(7L * 24 * 60 * 60 * 1000, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

		store.setScheduleScanMode(2);
		AntiScanManager.scheduleScan(app);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
