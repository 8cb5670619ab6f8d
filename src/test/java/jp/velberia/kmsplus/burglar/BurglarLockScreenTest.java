package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;

/** The lock screen with its overlay and guard, and the SIM check at boot. */
@RunWith(RobolectricTestRunner.class)
public class BurglarLockScreenTest {
	private Context app;

	@Before
	public void setUp() {
		BurglarTestSupport.phone("08055556666");
		app = BurglarTestSupport.app();
		BurglarPrefs.setUnlockPassword(app, "unlock1");
	}

	private List<View> overlays() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
	}

	@Test
	public void lockScreenShowsOverlayAndUnlocksWithThePassword() {
		BurglarLockScreenActivity screen = Robolectric.buildActivity(BurglarLockScreenActivity.class).setup().get();
		Intent service = shadowOf(screen).getNextStartedService();
		assertEquals("action_lock_screen", service.getStringExtra("action"));
		assertTrue(BurglarPrefs.isLockActive(app));

		new LockScreenView(app).show();
		View overlay = overlays().get(overlays().size() - 1);
		EditText password = (EditText) overlay.findViewById(R.id.burglar_lock_screen_password);
		password.setText("wrong11");
		overlay.findViewById(R.id.burglar_lock_screen_unlock).performClick();
		assertEquals("Wrong password",
				((TextView) overlay.findViewById(R.id.burglar_lock_screen_tip)).getText().toString());
		assertFalse(screen.isFinishing());

		password.setText("unlock1");
		overlay.findViewById(R.id.burglar_lock_screen_unlock).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertFalse(overlays().contains(overlay));
		assertFalse(BurglarPrefs.isLockScreenRequired(app));
	}

	@Test
	public void guardBringsTheLockBackOverSettings() throws Exception {
		BurglarPrefs.setLockScreenShown(app, true);
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usage).addEvent("com.android.settings", System.currentTimeMillis(),
				UsageEvents.Event.MOVE_TO_FOREGROUND);
		BurglarTopActivityMonitor guard = new BurglarTopActivityMonitor(app);
		guard.start();
		try {
			BurglarTestSupport.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Intent next = shadowOf(BurglarTestSupport.app()).peekNextStartedActivity();
					return next != null;
				}
			});
		} finally {
			guard.stop();
		}
		assertEquals(BurglarLockScreenActivity.class.getName(),
				shadowOf(BurglarTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changedSimAtBootTextsTheSafePhoneAndLocks() {
		BurglarPrefs.setSafePhone(app, "09011112222");
		BurglarSimChecker.updateSimInfo(app);
		BurglarPrefs.setSmsNotifyEnabled(app, true);
		BurglarPrefs.setLockScreenEnabled(app, true);
		BurglarTestSupport.phone("07077778888");

		new AntiBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("09011112222: The SIM card of the phone 08055556666 has been changed",
				BurglarTestSupport.lastSms());
		Intent lock = shadowOf(BurglarTestSupport.app()).getNextStartedActivity();
		assertEquals(BurglarLockScreenActivity.class.getName(), lock.getComponent().getClassName());
		assertTrue(lock.getBooleanExtra("update_sim", false));
	}

	@Test
	public void sameSimOrNoticesOffDoNothing() {
		BurglarPrefs.setSafePhone(app, "09011112222");
		BurglarSimChecker.updateSimInfo(app);
		BurglarPrefs.setSmsNotifyEnabled(app, true);
		BurglarPrefs.setLockScreenEnabled(app, true);
		new AntiBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		BurglarPrefs.setSmsNotifyEnabled(app, false);
		BurglarPrefs.setLockScreenEnabled(app, false);
		BurglarTestSupport.phone("07077778888");
		new AntiBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(null, BurglarTestSupport.lastSms());
		assertEquals(null, shadowOf(BurglarTestSupport.app()).getNextStartedActivity());
	}
}
