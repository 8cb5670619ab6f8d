package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The anti-theft home screen and the set-up wizard. */
@RunWith(RobolectricTestRunner.class)
public class BurglarSetupTest {

	@Before
	public void setUp() {
		BurglarTestSupport.phone("08055556666");
	}

	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static <T extends Activity> T fill(Class<T> screen, int first, int second, String text) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		((EditText) activity.findViewById(first)).setText(text);
		if (second != 0) {
			((EditText) activity.findViewById(second)).setText(text);
		}
		activity.findViewById(R.id.btn_next).performClick();
		return activity;
	}

	@Test
	public void homeScreenOpensEachRow() {
		BurglarMainActivity main = Robolectric.buildActivity(BurglarMainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.listview);
		assertEquals(5, menu.getCount());
		Class<?>[] screens = { BurglarLockPhoneActivity.class, BurglarSoundAlarmActivity.class,
				BurglarLocationActivity.class, BurglarDeletePhoneDataActivity.class, BurglarSimNotifyActivity.class };
		for (int i = 0; i < screens.length; i++) {
			menu.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), next(main));
		}
		main.findViewById(R.id.open_burglar).performClick();
		assertTrue(next(main).endsWith("BurglarOpenSet1Activity"));
		main.findViewById(R.id.layout_header_setting_layout).performClick();
		assertTrue(next(main).endsWith("BurglarSettingActivity"));
		main.findViewById(R.id.control_burglared_phone).performClick();
		assertTrue(next(main).endsWith("BurglarHandleActivity"));

		BurglarPrefs.setBurglarOpened(main, true);
		BurglarPrefs.setSafePhone(main, "09011112222");
		main = Robolectric.buildActivity(BurglarMainActivity.class).setup().get();
		View open = main.findViewById(R.id.open_burglar);
		assertEquals("Safe phone:09011112222",
				((TextView) open.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext)).getText().toString());
		open.performClick();
		assertTrue(next(main).endsWith("SmsControlActivity"));
	}

	@Test
	public void wizardTurnsAntiTheftOnWithTheTextedCode() {
		Activity step1 = fill(BurglarOpenSet1Activity.class, R.id.unlock_password, R.id.confirm_unlock_password, "unlock1");
		assertTrue(next(step1).endsWith("BurglarOpenSet2Activity"));
		Activity step2 = fill(BurglarOpenSet2Activity.class, R.id.burglar_password, R.id.confirm_burglar_password, "unlock1");
		assertEquals("The anti-theft password must differ from the unlock password", ShadowToast.getTextOfLatestToast());
		step2 = fill(BurglarOpenSet2Activity.class, R.id.burglar_password, R.id.confirm_burglar_password, "secret1");
		assertTrue(next(step2).endsWith("BurglarOpenSet3Activity"));
		Activity step3 = fill(BurglarOpenSet3Activity.class, R.id.safe_phone, 0, "09011112222");
		assertTrue(next(step3).endsWith("BurglarOpenSet4Activity"));

		Activity step4 = Robolectric.buildActivity(BurglarOpenSet4Activity.class).setup().get();
		String sms = BurglarTestSupport.lastSms();
		assertTrue(sms, sms.startsWith("09011112222: Anti-theft verification code: "));
		String code = sms.substring(sms.length() - 4);
		EditText codeField = (EditText) step4.findViewById(R.id.et_verify_code);
		codeField.setText(code.equals("0000") ? "1111" : "0000");
		step4.findViewById(R.id.open_burglar_button).performClick();
		assertFalse(BurglarPrefs.isBurglarOpened(step4));
		codeField.setText(code);
		step4.findViewById(R.id.open_burglar_button).performClick();

		assertTrue(BurglarPrefs.isBurglarOpened(step4));
		assertEquals("unlock1", BurglarPrefs.getUnlockPassword(step4));
		assertEquals("secret1", BurglarPrefs.getPassword(step4));
		assertEquals("09011112222", BurglarPrefs.getPhoneNumber(step4));
		assertEquals("08055556666", BurglarPrefs.getSavedPhoneNumber(step4));
		assertTrue(step4.isFinishing());
	}
}
