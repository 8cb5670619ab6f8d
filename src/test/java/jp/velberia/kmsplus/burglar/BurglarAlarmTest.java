package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The Lock and Alarm code screens, SMS control codes, and the 30 s alarm of an SMS command. */
@RunWith(RobolectricTestRunner.class)
public class BurglarAlarmTest {

	@Before
	public void setUp() {
		BurglarTestSupport.phone("08055556666");
	}

	@Test
	public void lockAndAlarmTestButtonsAndCodesToTheSafePhone() {
		BurglarLockPhoneActivity lock = Robolectric.buildActivity(BurglarLockPhoneActivity.class).setup().get();
		lock.findViewById(R.id.layout_phone_burglar_test_button).performClick();
		assertEquals(BurglarLockScreenActivity.class.getName(),
				shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

		BurglarSoundAlarmActivity alarm = Robolectric.buildActivity(BurglarSoundAlarmActivity.class).setup().get();
		alarm.findViewById(R.id.layout_phone_burglar_test_button).performClick();
		assertEquals(BurglarLockScreenActivity.class.getName(),
				shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
		Intent sent = shadowOf(BurglarTestSupport.app()).getBroadcastIntents().get(0);
		assertEquals("jp.velberia.kmsplus.burglar.alarm", sent.getAction());

		BurglarPrefs.setSafePhone(alarm, "09011112222");
		SmsControlActivity codes = Robolectric.buildActivity(SmsControlActivity.class).setup().get();
		codes.findViewById(R.id.send_sms).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		String sms = BurglarTestSupport.lastSms();
		assertTrue(sms, sms.startsWith("09011112222: Lock the phone:\nLocking#(anti-theft password)"));
		assertTrue(sms, sms.contains("Destroy#(anti-theft password)"));
	}

	@Test
	public void alarmLoopsForThirtySeconds() {
		final MediaPlayer[] created = new MediaPlayer[1];
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				created[0] = player;
			}
		});
		BurglarAlarmPlayer.getInstance().startAlarm(BurglarTestSupport.app());
		ShadowMediaPlayer shadow = shadowOf(created[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertTrue(created[0].isLooping());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
	}
}
