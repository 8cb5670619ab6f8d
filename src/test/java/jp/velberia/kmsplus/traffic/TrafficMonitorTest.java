package jp.velberia.kmsplus.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ikingsoftjp.mguardprooem12.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Counting through the alarms and TrafficReceiver, the limit warnings and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficMonitorTest {
	private Application app;

	static void resetManager() throws Exception {
		Field field = TrafficDefenseManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	static void setMobileMegabytes(int megabytes) {
		ShadowTrafficStats.setMobileRxBytes(megabytes * 1024 * 1024);
		ShadowTrafficStats.setTotalRxBytes(megabytes * 1024 * 1024);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetManager();
		ShadowSettings.setCanDrawOverlays(true);
		// The receiver's AsyncTasks run at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	private void fireAll(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void alarmsCountMobileTrafficAndWarnOverMonthLimit() {
		TrafficDefenseManager.getInstance(app).scheduleAlarms();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());

		setMobileMegabytes(10);
		fireAll(alarms);
		setMobileMegabytes(15);
		fireAll(alarms);

		TrafficSnapshot snapshot = TrafficDefenseManager.getInstance(app).getTrafficSnapshot();
		assertEquals(5 * 1024, snapshot.todayKilobytes, 0.01);
		assertEquals(5 * 1024, snapshot.monthKilobytes, 0.01);
		assertNull(shadowOf(app).getNextStartedActivity());

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Today 5.00MB, left this month 795.00MB",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		TrafficPrefs.setMonthTraffic(app, 4);
		fireAll(alarms);
		Intent warning = shadowOf(app).getNextStartedActivity();
		assertEquals(TrafficWarningMonthDialog.class.getName(), warning.getComponent().getClassName());
		assertEquals(5.0, warning.getDoubleExtra("monthTraffic", 0), 0.01);
		assertEquals(4.0, warning.getDoubleExtra("maxTraffic", 0), 0.01);
	}

	@Test
	public void counterDropAfterRebootRebasesWithoutCounting() {
		TrafficDefenseManager manager = TrafficDefenseManager.getInstance(app);
		setMobileMegabytes(10);
		manager.checkTraffic();
		setMobileMegabytes(12);
		manager.checkTraffic();
		// A restarted device counts from a low value again: nothing is added for the drop.
		setMobileMegabytes(3);
		manager.checkTraffic();
		assertEquals(2 * 1024, manager.getTrafficSnapshot().todayKilobytes, 0.01);
		setMobileMegabytes(4);
		manager.checkTraffic();
		assertEquals(3 * 1024, manager.getTrafficSnapshot().todayKilobytes, 0.01);
	}

	@Test
	public void newMonthClearsStoredTrafficAndBase() {
		TrafficDefenseManager manager = TrafficDefenseManager.getInstance(app);
		setMobileMegabytes(10);
		manager.checkTraffic();
		setMobileMegabytes(12);
		manager.checkTraffic();
		TrafficPrefs.setBaseTraffic(app, 100);
		int lastMonth = (Calendar.getInstance().get(Calendar.MONTH) + 11) % 12;
		app.getSharedPreferences("traffic", Context.MODE_PRIVATE).edit().putInt("month", lastMonth).commit();
		manager.checkTraffic();
		assertEquals(0, manager.getTrafficSnapshot().monthKilobytes, 0.01);
		assertEquals(0, TrafficPrefs.getBaseTraffic(app));
	}

	@Test
	public void shutdownBroadcastSavesTheTraffic() {
		TrafficDefenseManager manager = TrafficDefenseManager.getInstance(app);
		setMobileMegabytes(10);
		manager.checkTraffic();
		setMobileMegabytes(12);
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertEquals(2 * 1024, manager.getTrafficSnapshot().todayKilobytes, 0.01);
	}

	@Test
	public void connectivityChangeWithANetworkGoneFromTheListStillCounts() {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.clearAllNetworks();
		connectivity.addNetwork(ShadowNetwork.newInstance(0), null);
		connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		setMobileMegabytes(10);
		TrafficDefenseManager.getInstance(app).checkTraffic();
		setMobileMegabytes(12);
		new TrafficReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(2 * 1024, TrafficDefenseManager.getInstance(app).getTrafficSnapshot().todayKilobytes, 0.01);
	}

	@Test
	public void monthWarningDialogShowsOverageAndSilencesFurtherWarnings() {
		Intent intent = new Intent(app, TrafficWarningMonthDialog.class)
				.putExtra("monthTraffic", 900.0).putExtra("baseTraffic", 150.0).putExtra("maxTraffic", 1000.0);
		TrafficWarningMonthDialog activity = Robolectric.buildActivity(TrafficWarningMonthDialog.class, intent)
				.setup().get();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.trafic_exceed_notifi);
		assertEquals("Monthly limit 1000.00MB: used this month 1.03GB, 50.00MB over the limit.",
				text.getText().toString());

		((CheckBox) dialog.findViewById(R.id.cb_traffic_warn_dlg)).setChecked(true);
		assertTrue(TrafficPrefs.getMonthWarnCb(app));
		assertFalse(TrafficPrefs.shouldWarn(app, 1));

		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals(TrafficSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void warningsAreRepeatedAtMostHourlyAndDayLimitOnlyWarnsOncePerDayWhenTicked() {
		assertTrue(TrafficPrefs.shouldWarn(app, 1));
		assertFalse(TrafficPrefs.shouldWarn(app, 1));

		Intent intent = new Intent(app, TrafficWarningDialog.class).putExtra("daylimit", true)
				.putExtra("todaytrafic", 1200.5).putExtra("daylimittrafic", 1000L);
		Robolectric.buildActivity(TrafficWarningDialog.class, intent).setup();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Daily limit 1000.00MB: used today 1.17GB, 200.50MB over the limit.",
				((TextView) dialog.findViewById(R.id.trafic_exceed_notifi)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.cb_traffic_warn_dlg)).setChecked(true);
		assertTrue(TrafficPrefs.getDayWarnCb(app));
		assertFalse(TrafficPrefs.getMonthWarnCb(app));
		assertFalse(TrafficPrefs.shouldWarn(app, 2));
	}
}
