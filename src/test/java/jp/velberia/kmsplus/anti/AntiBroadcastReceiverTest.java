package jp.velberia.kmsplus.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;

@RunWith(RobolectricTestRunner.class)
public class AntiBroadcastReceiverTest {

	private static void send(Application app, Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenBootAndAlarmBroadcastsReachTheirTargets() throws Exception {
		AntiTestSupport.resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("phone_safe", Context.MODE_PRIVATE);

		send(app, new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(prefs.getBoolean("scrren", true));
		send(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(prefs.getBoolean("scrren", false));

		AntiBroadcastReceiver.sendBurglarAlarm(app, false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PhoneSafeService.class.getName(), service.getComponent().getClassName());
		assertEquals("burglar_alarm", service.getStringExtra("action"));
		assertTrue(service.getBooleanExtra("stop", false));
		assertFalse(service.hasExtra("start"));

		// the lock screen comes back after a reboot while it was up
		BurglarPrefs.setLockScreenShown(app, true);
		send(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BurglarLockScreenActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// from Android O on the receiver leaves the service to the start screens
		assertNull(shadowOf(app).getNextStartedService());
	}
}
