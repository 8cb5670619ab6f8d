package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The other-version screens and the schedule receiver. */
@RunWith(RobolectricTestRunner.class)
public class BurglarOtherVersionTest {

	@Before
	public void setUp() {
		BurglarTestSupport.phone("08055556666");
	}

	@Test
	public void scheduleReceiverTextsTheLocation() throws Exception {
		new BurglarScheduleReceiver().onReceive(BurglarTestSupport.app(), new Intent());
		BurglarTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BurglarTestSupport.lastSms() != null;
			}
		});
		assertEquals("test address: Location of the lost phone:https://ditu.google.com/?q=35.6,139.7",
				BurglarTestSupport.lastSms());
	}

	@Test
	public void unlockPasswordScreenTurnsAntiTheftOn() {
		BurglarOpenSet5Activity screen = Robolectric.buildActivity(BurglarOpenSet5Activity.class).setup().get();
		((EditText) screen.findViewById(R.id.unlock_password)).setText("unlock1");
		((EditText) screen.findViewById(R.id.confirm_unlock_password)).setText("unlock1");
		screen.findViewById(R.id.open_burglar_button).performClick();
		assertEquals("unlock1", BurglarPrefs.getUnlockPassword(screen));
		assertTrue(BurglarPrefs.isBurglarOpened(screen));
		assertTrue(BurglarPrefs.isSimLockEnabled(screen));
		assertEquals(BurglarMainActivity.class.getName(),
				shadowOf(BurglarTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
