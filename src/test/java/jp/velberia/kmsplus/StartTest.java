package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;
import com.ixvatra.security.main.SplashActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.appLock.AppLockPwdActivity;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;
import jp.velberia.kmsplus.burglar.BurglarMainActivity;
import jp.velberia.kmsplus.clear.PhoneClearMainActivity;
import jp.velberia.kmsplus.exam.PhoneExamMainActivity;
import jp.velberia.kmsplus.privacy.CheckPwdActivity;
import jp.velberia.kmsplus.traffic.TrafficDefenseActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Field store = PreferenceStore.class.getDeclaredField("sInstance");
		store.setAccessible(true);
		store.set(null, null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** Runs the splash until it starts the next screen (it decides on its own thread). */
	private Intent splashNext() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the splash started nothing");
	}

	@Test
	public void freshInstallOpensSerialEntryAndAStoredSerialOpensHome() throws Exception {
		assertEquals(OnlineAuthActivity.class.getName(), splashNext().getComponent().getClassName());

		PreferenceStore.getInstance(app).setAuthCode("SERIAL-1");
		PreferenceStore.getInstance(app).setAuthCodeState(true);
		PreferenceStore.getInstance(app).setOnlineAuthTime(System.currentTimeMillis());
		assertEquals(NewMainActivity.class.getName(), splashNext().getComponent().getClassName());
	}

	@Test
	public void splashDoesNotAskAgainForAPermanentlyRefusedPermission() {
		shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		assertEquals(android.Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);

		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
		org.junit.Assert.assertSame(asked, shadowOf(splash).getLastRequestedPermission());
	}

	@Test
	public void serialEntryRefusesTheSerialAndOffersTrialAndShop() throws Exception {
		OnlineAuthActivity auth = Robolectric.buildActivity(OnlineAuthActivity.class).setup().get();
		auth.findViewById(R.id.online_auth_button).performClick();
		assertEquals(auth.getString(R.string.please_input_correct_auth_code), ShadowToast.getTextOfLatestToast());

		((EditText) auth.findViewById(R.id.online_auth_code_edit)).setText("ABCD-1234");
		auth.findViewById(R.id.online_auth_button).performClick();
		String refused = "入力いただいたシリアルは存在していません。";
		for (int i = 0; i < 50 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceStore.getInstance(app).isAuthCodeState());

		auth.findViewById(R.id.buy_auth_code_bt).performClick();
		Intent shop = shadowOf(auth).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertTrue(shop.getDataString().contains("bb=" + EditionConfig.VersionInfo.getVersionName()));

		auth.findViewById(R.id.try_button).performClick();
		assertEquals(NewMainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serialEntryTryIsOffOnceTheTrialIsOver() {
		PreferenceStore.getInstance(app).setTryFirstDay(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
		OnlineAuthActivity auth = Robolectric.buildActivity(OnlineAuthActivity.class).setup().get();
		assertFalse(auth.findViewById(R.id.try_button).isEnabled());
	}

	private String tapTile(Activity home, String title) {
		GridView grid = (GridView) ((android.view.ViewGroup) home.findViewById(R.id.main_viewpager)).getChildAt(0);
		for (int page = 0; grid != null; ) {
			for (int i = 0; i < grid.getCount(); i++) {
				if (title.equals(((java.util.Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"))) {
					grid.performItemClick(null, i, i);
					return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
				}
			}
			grid = (GridView) ((android.view.ViewGroup) home.findViewById(R.id.main_viewpager)).getChildAt(++page);
		}
		throw new AssertionError("no tile " + title);
	}

	@Test
	public void homeTilesGearAndCheckUpOpenTheirScreensAndProtectionStarts() {
		ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
		NewMainActivity home = controller.get();
		assertEquals(PhoneSafeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(home).clearNextStartedActivities();

		assertEquals(AntiScanMainActivity.class.getName(), tapTile(home, "Virus scan"));
		assertEquals(BurglarMainActivity.class.getName(), tapTile(home, "Anti-theft"));
		assertEquals(CheckPwdActivity.class.getName(), tapTile(home, "Privacy space"));
		assertEquals(AppManagerMainActivity.class.getName(), tapTile(home, "App manager"));
		assertEquals(TrafficDefenseActivity.class.getName(), tapTile(home, "Traffic monitor"));
		assertEquals(PermissionActivityX.class.getName(), tapTile(home, "Permission manager"));
		assertEquals(AppLockPwdActivity.class.getName(), tapTile(home, "App lock"));
		assertEquals(PhoneClearMainActivity.class.getName(), tapTile(home, "Cleaner"));

		home.findViewById(R.id.layout_header_setting_layout).performClick();
		assertEquals(PhoneSafeSetActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.main_phone_check_button).performClick();
		assertEquals(PhoneExamMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsRowsOpenTheLogSettingsTheStoreAndTheFeedbackMail() {
		PhoneSafeSetActivity settings = Robolectric.buildActivity(PhoneSafeSetActivity.class).setup().get();
		ListView log = (ListView) settings.findViewById(R.id.phone_safe_set_listview2);
		log.performItemClick(null, 0, 0);
		assertEquals(AppLogSetActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		ListView about = (ListView) settings.findViewById(R.id.phone_safe_set_listview3);
		assertEquals(3, about.getCount());
		about.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		about.performItemClick(null, 2, 2);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertNotNull(mail);
	}

	@Test
	public void appLogAlarmStartsTheServiceWithItsActionAndArmsTheNextMonth() {
		PreferenceStore.getInstance(app).setAppLogOpen(true);
		new AppLogShowReceiver().onReceive(app, new Intent("jp.velberia.kmsplus.app_log_show"));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("action_app_log", service.getStringExtra("action"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		assertEquals(AppLogAlarm.computeNextAlarmTime(app) / 1000,
				shadowOf(alarms).getNextScheduledAlarm().triggerAtTime / 1000);
	}

	private boolean smsReceiverRegistered() {
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction("android.provider.Telephony.SMS_RECEIVED")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void protectionServiceGoesForegroundAndListensWithoutASerial() {
		PhoneSafeService service = Robolectric.buildService(PhoneSafeService.class).create().get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(smsReceiverRegistered());
	}

	@Test
	public void protectionServiceStopsWhenTheStoredSerialIsRefused() throws Exception {
		PreferenceStore.getInstance(app).setAuthCode("SERIAL-1");
		PhoneSafeService service = Robolectric.buildService(PhoneSafeService.class).create().get();
		for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("", PreferenceStore.getInstance(app).getAuthCode());
		assertFalse(smsReceiverRegistered());
	}

	@Test
	public void contactPickerReturnsATypedNumber() {
		Intent pick = new Intent(app, ChooseContactActivity.class).putExtra("type", 1);
		ChooseContactActivity picker = Robolectric.buildActivity(ChooseContactActivity.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.idPrivacyAddContactManualPhoneNum)).setText("0312345678");
		((EditText) picker.findViewById(R.id.idPrivacyAddContactManualName)).setText("Office");
		picker.findViewById(R.id.idPrivacyAddContactManualOkButton).performClick();
		assertEquals(1000, shadowOf(picker).getResultCode());
		jp.velberia.kmsplus.privacy.PrivacyDatabase.PrivacyContact data =
				(jp.velberia.kmsplus.privacy.PrivacyDatabase.PrivacyContact) shadowOf(picker).getResultIntent().getSerializableExtra("data");
		assertEquals(1, data.size());
	}

	@Test
	public void contactPickerWithoutTheContactsPermissionSaysSo() throws Exception {
		shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS);
		Robolectric.buildActivity(ChooseContactActivity.class, new Intent(app, ChooseContactActivity.class)).setup();
		for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.splash_contact_auth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appLogSettingsArmAndCancelTheAlarm() {
		AppLogSetActivity settings = Robolectric.buildActivity(AppLogSetActivity.class).setup().get();
		AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		android.widget.Switch open = (android.widget.Switch) settings.findViewById(R.id.app_log_switch);
		open.setChecked(!open.isChecked());
		open.setChecked(true);
		assertTrue(PreferenceStore.getInstance(app).isAppLogOpen());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		open.setChecked(false);
		assertFalse(PreferenceStore.getInstance(app).isAppLogOpen());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}
