package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** SMS commands, through MySmsReceiver and BurglarSmsReceiver to BurglarHandler. */
@RunWith(RobolectricTestRunner.class)
public class BurglarCommandsTest {
	private static final String SAFE = "09011112222";
	private static final String STRANGER = "+819033334444";

	@Before
	public void setUp() {
		BurglarTestSupport.phone("08055556666");
		BurglarPrefs.setBurglarOpened(BurglarTestSupport.app(), true);
		BurglarPrefs.setBurglarPassword(BurglarTestSupport.app(), "secret1");
		BurglarPrefs.setSafePhone(BurglarTestSupport.app(), SAFE);
	}

	private ShadowApplication app() {
		return shadowOf(BurglarTestSupport.app());
	}

	@Test
	public void commandsLockAlarmLocateAndCancel() throws Exception {
		BurglarTestSupport.receiveSms(STRANGER, "ロック#secret1");
		Intent lock = app().getNextStartedActivity();
		assertEquals(BurglarLockScreenActivity.class.getName(), lock.getComponent().getClassName());

		BurglarTestSupport.receiveSms(STRANGER, "Burglar#Alarm#secret1");
		assertEquals(BurglarLockScreenActivity.class.getName(),
				app().getNextStartedActivity().getComponent().getClassName());
		boolean alarm = false;
		for (Intent sent : app().getBroadcastIntents()) {
			alarm |= "jp.velberia.kmsplus.burglar.alarm".equals(sent.getAction()) && sent.getBooleanExtra("start", false);
		}
		assertTrue(alarm);
		assertEquals(STRANGER + ": Response#Alarm#2", BurglarTestSupport.lastSms());

		// PreferenceStore lets one location through per 30 s: the only Locate command of the tests
		BurglarTestSupport.receiveSms(STRANGER, "Burglar#Locate#secret1");
		BurglarTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BurglarTestSupport.lastSms().endsWith("Response#Locate#2#35.6#139.7");
			}
		});

		BurglarLockScreenActivity screen = Robolectric.buildActivity(BurglarLockScreenActivity.class).setup().get();
		assertTrue(BurglarPrefs.isLockScreenShown(BurglarTestSupport.app()));
		BurglarTestSupport.receiveSms("+819011112222", "Cancellation#secret1");
		assertTrue(screen.isFinishing());
		assertFalse(BurglarPrefs.isLockScreenShown(BurglarTestSupport.app()));
	}

	@Test
	public void wrongPasswordOrOffDoesNothing() throws Exception {
		BurglarTestSupport.receiveSms(STRANGER, "Locking#secret2");
		BurglarTestSupport.receiveSms(STRANGER, "Burglar#Alarm#wrong");
		BurglarPrefs.setBurglarOpened(BurglarTestSupport.app(), false);
		BurglarTestSupport.receiveSms(STRANGER, "Locking#secret1");
		assertNull(app().getNextStartedActivity());
		assertNull(BurglarTestSupport.lastSms());
	}

	@Test
	public void destroyAndCancelOnlyFromTheSafePhone() throws Exception {
		BurglarTestSupport.receiveSms(STRANGER, "Destroy#secret1");
		assertNull(BurglarTestSupport.lastSms());
		BurglarPrefs.setLockScreenShown(BurglarTestSupport.app(), true);
		BurglarTestSupport.receiveSms(STRANGER, "Cancellation#secret1");
		assertTrue(BurglarPrefs.isLockScreenShown(BurglarTestSupport.app()));

		BurglarTestSupport.receiveSms(SAFE, "Burglar#削除#secret1");
		assertEquals(SAFE + ": Response#Destroy#2", BurglarTestSupport.lastSms());
		// DeletePhoneDataTask wipes on a worker thread: wait for its last toast, so that none of
		// its toasts reaches the next test
		BurglarTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Phone data deleted".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
