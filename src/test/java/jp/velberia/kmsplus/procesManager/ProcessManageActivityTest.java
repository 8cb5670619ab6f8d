package jp.velberia.kmsplus.procesManager;

import static jp.velberia.kmsplus.clear.ClearTestSupport.installApp;
import static jp.velberia.kmsplus.clear.ClearTestSupport.startProcess;
import static jp.velberia.kmsplus.clear.ClearTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.clear.ClearTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearTestSupport.ProcessShadow.class)
public class ProcessManageActivityTest {
	@Before
	public void setUp() throws Exception {
		ClearTestSupport.reset();
		installApp("com.example.game", "Game", false);
		installApp("com.example.phone", "Phone", true);
		startProcess("com.example.game");
		startProcess("com.example.phone");
	}

	@After
	public void tearDown() {
		ClearTestSupport.stopProcesses();
	}

	private static ProcessManageActivity startAndScan() throws Exception {
		final ProcessManageActivity activity = Robolectric.buildActivity(ProcessManageActivity.class).setup().get();
		final Field scanning = ProcessManageActivity.class.getDeclaredField("scanning");
		scanning.setAccessible(true);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !scanning.getBoolean(activity);
			}
		});
		return activity;
	}

	@Test
	public void userAndSystemTabsListTheRunningAppsAndARowOpensAppDetails() throws Exception {
		ProcessManageActivity activity = startAndScan();
		ListView user = (ListView) activity.findViewById(R.id.idProcessViewPager).findViewWithTag(0);
		ListView system = (ListView) activity.findViewById(R.id.idProcessViewPager).findViewWithTag(1);
		assertEquals(1, user.getCount());
		assertEquals(1, system.getCount());
		assertEquals("Running processes: 2", ((TextView) activity.findViewById(R.id.idProcessCount)).getText().toString());
		shadowOf(user).populateItems();
		assertEquals("Game", ((TextView) user.getChildAt(0).findViewById(R.id.idItemProcessName)).getText().toString());
		assertEquals("Memory: 50.00 MB", ((TextView) user.getChildAt(0).findViewById(R.id.idProcessManageMemoryUsage)).getText().toString());

		user.getChildAt(0).performClick();
		ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
		assertEquals("package:com.example.game", details.intent.getDataString());
		assertEquals(0, details.requestCode);
	}

	@Test
	public void killingTheCheckedProcessDropsItFromTheList() throws Exception {
		ProcessManageActivity activity = startAndScan();
		ListView user = (ListView) activity.findViewById(R.id.idProcessViewPager).findViewWithTag(0);
		shadowOf(user).populateItems();
		((CheckBox) user.getChildAt(0).findViewById(R.id.idItemCheckBox)).performClick();
		assertTrue(((CheckBox) activity.findViewById(R.id.idProcessMainCheckBox)).isChecked());

		activity.findViewById(R.id.idProcessKillButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 ended, 0 still running", ShadowToast.getTextOfLatestToast());
		assertEquals(0, user.getCount());
		assertEquals("Running processes: 1", ((TextView) activity.findViewById(R.id.idProcessCount)).getText().toString());
	}

	@Test
	public void killWithNothingCheckedOnlyWarns() throws Exception {
		ProcessManageActivity activity = startAndScan();
		activity.findViewById(R.id.idProcessKillButton).performClick();
		assertEquals("No process is selected.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}
}
