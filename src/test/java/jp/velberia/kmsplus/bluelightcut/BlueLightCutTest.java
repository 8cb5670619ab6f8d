package jp.velberia.kmsplus.bluelightcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.mguardprooem12.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import n2.BlueLightCutFilter;
import n2.BlueLightCutPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BlueLightCutTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
		Field field = BlueLightCutFilter.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Windows of the overlay type; the screens' own windows are left out. */
	private List<View> overlays() {
		List<View> overlays = new ArrayList<View>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
				.getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type
					== WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	/** Runs the service the screen or receiver asked for, as the system would. */
	private ServiceController<BlueLightCutService> runRequestedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BlueLightCutService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(BlueLightCutService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void switchShowsOverlayAtSeekBarIntensityAndTurnsItOff() {
		BlueLightCutMainActivity activity = Robolectric.buildActivity(BlueLightCutMainActivity.class).setup().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(100100);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		activity.findViewById(R.id.bluelight_switcher).performClick();
		assertEquals("NightTimeMode", BlueLightCutPrefs.getMode(app));
		assertTrue(BlueLightCutPrefs.isSwitchOn(app));
		ServiceController<BlueLightCutService> service = runRequestedService();
		assertEquals(1, overlays().size());
		assertEquals(0.25f, overlays().get(0).getAlpha(), 0.001);

		((SeekBar) activity.findViewById(R.id.intensity_seekBar)).setProgress(80);
		assertEquals(0.4f, overlays().get(0).getAlpha(), 0.001);

		activity.findViewById(R.id.bluelight_switcher).performClick();
		assertEquals("", BlueLightCutPrefs.getMode(app));
		assertEquals(BlueLightCutService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(0, overlays().size());
	}

	@Test
	public void tappingAModeShowsItsTemperatureAndTappingItAgainTurnsOff() {
		BlueLightCutMainActivity activity = Robolectric.buildActivity(BlueLightCutMainActivity.class).setup().get();
		RecyclerView modes = (RecyclerView) activity.findViewById(R.id.bluelight_recycler_view);
		modes.measure(0, 0);
		modes.layout(0, 0, 600, 600);
		View tungsten = modes.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.bluelight_color_Image);
		tungsten.performClick();
		assertEquals("TungstenMode", BlueLightCutPrefs.getMode(app));
		assertEquals(2700, BlueLightCutPrefs.getTemperature(app));
		assertEquals("2700K", ((TextView) activity.findViewById(R.id.bluelight_color_temperature)).getText().toString());

		tungsten.performClick();
		assertEquals("", BlueLightCutPrefs.getMode(app));
		assertFalse(BlueLightCutPrefs.isSwitchOn(app));
	}

	@Test
	public void notificationTapTurnsFilterOffOnceNotOnEveryResume() {
		BlueLightCutPrefs.setMode(app, "DayTimeMode");
		BlueLightCutPrefs.setSwitchOn(app, true);
		Intent fromNotification = new Intent(app, BlueLightCutMainActivity.class)
				.putExtra("bluelight_switcher_state", true);
		ActivityController<BlueLightCutMainActivity> controller =
				Robolectric.buildActivity(BlueLightCutMainActivity.class, fromNotification).setup();
		assertEquals("", BlueLightCutPrefs.getMode(app));

		controller.get().findViewById(R.id.bluelight_switcher).performClick();
		assertEquals("NightTimeMode", BlueLightCutPrefs.getMode(app));
		controller.pause().stop().restart().start().resume();
		assertEquals("NightTimeMode", BlueLightCutPrefs.getMode(app));
		assertTrue(BlueLightCutPrefs.isSwitchOn(app));
	}

	@Test
	public void scheduleSetInSettingsTurnsFilterOnAndOffThroughReceiver() {
		BlueLightCutSettingActivity settings = Robolectric.buildActivity(BlueLightCutSettingActivity.class)
				.setup().get();
		shadowOf((ListView) settings.findViewById(R.id.activity_bluelight_setting_listview)).performItemClick(0);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		BlueLightCutScheduleActivity schedule = Robolectric.buildActivity(BlueLightCutScheduleActivity.class, intent)
				.setup().get();
		ListView rows = (ListView) schedule.findViewById(R.id.activity_bluelight_schedule_listview);
		shadowOf(rows).populateItems();

		shadowOf(rows).performItemClick(1);
		assertEquals(app.getString(R.string.bluelightcut_open_schedule), ShadowToast.getTextOfLatestToast());
		shadowOf(rows).performItemClick(0);
		assertTrue(BlueLightCutPrefs.isEnabled(app));
		shadowOf(rows).performItemClick(1);
		ListView dialogList = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(dialogList).performItemClick(5);
		ShadowLooper.idleMainLooper();
		assertEquals("CandleLightMode", BlueLightCutPrefs.getMode(app));
		assertEquals("Candlelight", ((TextView) rows.getChildAt(1)
				.findViewById(R.id.layout_ltext_rtext_rimage_ltext)).getText().toString());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		fire(alarms, "jp.velberia.kmsplus.bluelightcut.schedule");
		ServiceController<BlueLightCutService> service = runRequestedService();
		assertEquals(1, overlays().size());

		fire(alarms, "jp.velberia.kmsplus.bluelightcut");
		assertEquals("", BlueLightCutPrefs.getMode(app));
		assertEquals(BlueLightCutService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(0, overlays().size());
	}

	private static void fire(ShadowAlarmManager alarms, String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
