package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Anti-theft settings and the password dialog. */
@RunWith(RobolectricTestRunner.class)
public class BurglarSettingsTest {
	private Context app;

	@Before
	public void setUp() {
		BurglarTestSupport.phone("08055556666");
		app = BurglarTestSupport.app();
		BurglarPrefs.setBurglarOpened(app, true);
		BurglarPrefs.setBurglarPassword(app, "secret1");
	}

	private static void enterPassword(String password) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.layout_enter_password_dialog_passwordedit)).setText(password);
		dialog.findViewById(R.id.layout_enter_password_dialog_enter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesAndPasswordGuardedServiceOff() {
		BurglarSettingActivity settings = Robolectric.buildActivity(BurglarSettingActivity.class).setup()
				.windowFocusChanged(true).get();
		ListView list = (ListView) settings.findViewById(R.id.listview1);
		assertEquals(4, list.getCount());

		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		assertTrue(BurglarPrefs.isSimNotifyEnabled(app));
		assertTrue(BurglarPrefs.isSimLockEnabled(app));

		list.performItemClick(null, 0, 0);
		enterPassword("wrong11");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertTrue(BurglarPrefs.isServiceEnabled(app));
		enterPassword("secret1");
		assertFalse(BurglarPrefs.isEnabled(app));
		assertFalse(BurglarPrefs.isSimNotifyEnabled(app));
		assertFalse(BurglarPrefs.isSimLockEnabled(app));

		list.performItemClick(null, 1, 1);
		assertEquals("Turn anti-theft on first", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		Intent setup = shadowOf(settings).getNextStartedActivity();
		assertEquals(BurglarOpenSet1Activity.class.getName(), setup.getComponent().getClassName());
	}

	@Test
	public void changePasswordAndPhoneNeedsThePassword() {
		BurglarSettingActivity settings = Robolectric.buildActivity(BurglarSettingActivity.class).setup()
				.windowFocusChanged(true).get();
		ListView list = (ListView) settings.findViewById(R.id.listview1);
		list.performItemClick(null, 3, 3);
		enterPassword("secret1");
		Intent setup = shadowOf(settings).getNextStartedActivity();
		assertEquals(BurglarOpenSet1Activity.class.getName(), setup.getComponent().getClassName());
	}
}
