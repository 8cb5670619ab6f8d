package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.AntiTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.AntiTestSupport.installApp;
import static jp.velberia.kmsplus.anti.AntiTestSupport.packageInfo;
import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static jp.velberia.kmsplus.anti.AntiTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AntiScanMainActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AntiTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
		installApp(app, "com.example.clean", writeFile(app.getFilesDir(), "clean.apk", "clean app"));
	}

	/** From the home screen's virus scan tile. */
	private AntiScanMainActivity startAndWaitForScan() throws Exception {
		Intent tile = AntiTestSupport.tapHomeTile(Robolectric.buildActivity(NewMainActivity.class).setup().get(),
				app.getString(R.string.anti_scan));
		assertEquals(AntiScanMainActivity.class.getName(), tile.getComponent().getClassName());
		ActivityController<AntiScanMainActivity> controller =
				Robolectric.buildActivity(AntiScanMainActivity.class, tile).setup();
		controller.windowFocusChanged(true);
		final AntiScanMainActivity activity = controller.get();
		final TextView info = (TextView) activity.findViewById(R.id.anti_scan_result_scan_info);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return info.getText().toString().startsWith("Files scanned");
			}
		});
		return activity;
	}

	@Test
	public void listedApkOnStorageIsOneDangerAndOpensTheDangerList() throws Exception {
		PreferenceStore.getInstance(app).setDeepScan(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File bad = writeFile(Environment.getExternalStorageDirectory(), "bad.apk", EICAR);
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(bad.getPath(),
				packageInfo("com.example.bad", bad));

		final AntiScanMainActivity activity = startAndWaitForScan();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DangerAppActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ScanCache.getInstance(app).size());
		assertEquals("Files scanned: 2,Dangers found: 1",
				((TextView) activity.findViewById(R.id.anti_scan_result_scan_info)).getText().toString());
		assertEquals("Danger",
				((TextView) activity.findViewById(R.id.anti_scan_result_scanbutton_text)).getText().toString());
	}

	@Test
	public void cleanAppsReportSafe() throws Exception {
		AntiScanMainActivity activity = startAndWaitForScan();

		assertEquals("Safe",
				((TextView) activity.findViewById(R.id.anti_scan_result_scanbutton_text)).getText().toString());
		assertEquals(0, ScanCache.getInstance(app).size());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// the log row opens the defense log, the header's settings icon the scan settings
		ListView rows = (ListView) activity.findViewById(R.id.anti_scan_result_listview);
		rows.performItemClick(null, 1, 1);
		assertEquals(DefenseLogActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.layout_header_setting_layout).performClick();
		assertEquals(AntiScanSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
