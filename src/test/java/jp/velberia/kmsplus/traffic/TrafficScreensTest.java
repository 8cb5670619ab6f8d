package jp.velberia.kmsplus.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import jp.velberia.kmsplus.TabBar;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The traffic screen, its chart, settings, rank list and the tabbed screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficScreensTest {
	private Application app;
	private final List<Runnable> backgroundTasks = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TrafficMonitorTest.resetManager();
		ShadowSettings.setCanDrawOverlays(true);
		// Background tasks wait here; the screen's 20 s refresh loop would not end on its own.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				backgroundTasks.add(command);
			}
		});
		TrafficManager manager = TrafficManager.getInstance(app);
		manager.acquire().saveDailyTraffic(3072);
		manager.release();
	}

	@Test
	public void trafficScreenShowsUsageAndOpensSettingsAndWirelessSettings() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		TrafficDefenseActivity activity = Robolectric.buildActivity(TrafficDefenseActivity.class).setup().get();
		assertEquals("3.00 MB", text(activity, R.id.today_traffic_2g3g_value));
		assertEquals("3.00 MB", text(activity, R.id.month_traffic_2g3g_value));
		assertEquals("797.00 MB", text(activity, R.id.month_left_2g3g_traffic));

		activity.findViewById(R.id.layout_header_setting_layout).performClick();
		assertEquals(TrafficSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.fragment_traffic_defense_2g3g_switch).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		activity.findViewById(R.id.fragment_traffic_defense_wifi_switch)
				.findViewById(R.id.layout_limage_mtext_rimage_rimage).performClick();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	@Config(qualifiers = "small")
	public void smallScreenOpensChartScreenWithTheDays() {
		TrafficDefenseActivity activity = Robolectric.buildActivity(TrafficDefenseActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.traffic_defense_chart).getVisibility());
		activity.findViewById(R.id.traffic_defense_chart_item).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrafficDefenseChartActivity.class.getName(), intent.getComponent().getClassName());

		TrafficDefenseChartActivity chart = Robolectric.buildActivity(TrafficDefenseChartActivity.class, intent)
				.setup().get();
		assertTrue(((android.view.ViewGroup) chart.findViewById(R.id.traffic_defense_chart)).getChildAt(0)
				instanceof GraphicalView);
		Double[] days = TrafficDefenseManager.getInstance(app).getDailyTrafficHistory();
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DATE), days.length);
		assertEquals(3.0, days[Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1], 0.001);
	}

	@Test
	public void settingsStoreMonthLimitInGigabytesAndClampCheckDay() {
		TrafficSettingActivity activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
		ListView limits = (ListView) activity.findViewById(R.id.listview2);
		shadowOf(limits).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.month_traffic_edit)).setText("2");
		((RadioButton) dialog.findViewById(R.id.unit_GB)).setChecked(true);
		dialog.findViewById(R.id.positive_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2048, TrafficPrefs.getMonthTraffic(app));
		assertEquals(2, TrafficPrefs.getMonthTrafficUnit(app));
		assertEquals("2 GB", ((TextView) limits.getChildAt(0).findViewById(R.id.layout_ltext_rtext_rimage_rtext))
				.getText().toString());

		shadowOf(limits).performItemClick(1);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.month_checkday_edit)).setText("45");
		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals(31, TrafficPrefs.getMonthCheckday(app));

		ListView switches = (ListView) activity.findViewById(R.id.listview1);
		shadowOf(switches).performItemClick(1);
		assertEquals(false, TrafficPrefs.isTrafficWarn(app));
	}

	@Test
	public void rankListSortsAppsAndOpensTheInstalledOne() {
		List<TrafficRecord> records = new ArrayList<TrafficRecord>();
		records.add(record("gone.app", "Gone", 100));
		records.add(record(app.getPackageName(), "This app", 4096));
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
		TrafficManager manager = TrafficManager.getInstance(app);
		manager.acquire().updateProcessTraffic(0, records);
		manager.release();

		TrafficRankListActivity activity = Robolectric.buildActivity(TrafficRankListActivity.class).setup().get();
		runBackgroundTasks();
		ListView list = (ListView) activity.findViewById(R.id.traffic_ranklist_listview);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("4.00M", ((TextView) list.getChildAt(0).findViewById(R.id.layout_limage_mtext_rtext_rtext))
				.getText().toString());

		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals(app.getPackageName(), intent.getData().getSchemeSpecificPart());
		shadowOf(list).performItemClick(1);
		assertEquals(app.getString(R.string.app_no_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabbedScreenShowsMobileAndWifiPagesAndStartsMonitoring() {
		TrafficDefenseMainActivity activity = Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_phone_block_main_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		TextView today = (TextView) activity.pages.get(0).getView().findViewById(R.id.layout_ltext_rtext_rimage_rtext);
		assertEquals("3.00 MB", today.getText().toString());

		TabBar tabBar = (TabBar) activity.findViewById(R.id.activity_phone_block_main_bar);
		tabBar.getChildAt(1).findViewById(R.id.idClickableArea).performClick();
		assertEquals(1, pager.getCurrentItem());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
	}

	private static TrafficRecord record(String packageName, String name, double today) {
		TrafficRecord record = new TrafficRecord();
		record.packageName = packageName;
		record.appName = name;
		record.today3gTraffic = today;
		record.type = 1;
		return record;
	}

	private void runBackgroundTasks() {
		for (Runnable task : new ArrayList<Runnable>(backgroundTasks)) {
			task.run();
		}
		ShadowLooper.idleMainLooper();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
