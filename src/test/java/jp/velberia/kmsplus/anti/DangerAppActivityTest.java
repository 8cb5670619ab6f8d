package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.AntiTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.AntiTestSupport.installApp;
import static jp.velberia.kmsplus.anti.AntiTestSupport.packageInfo;
import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static jp.velberia.kmsplus.anti.AntiTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.StatusLabel;

@RunWith(RobolectricTestRunner.class)
public class DangerAppActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AntiTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	private void addDanger(String packageName, File file, boolean installed, ScanOperator operator) {
		ScanEntry entry = new ScanEntry();
		entry.packageName = packageName;
		entry.filePath = file.getPath();
		entry.installed = installed;
		entry.result = new ScanResult();
		entry.result.operator = operator;
		ScanCache.getInstance(app).addEntry(entry.filePath, entry);
	}

	private ListView startAndLoad(final int rows) throws Exception {
		DangerAppActivity activity = Robolectric.buildActivity(DangerAppActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.danger_app_listview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == rows;
			}
		});
		return list;
	}

	private static String operatorText(ListView list, int position) {
		return ((StatusLabel) ((Map<?, ?>) list.getItemAtPosition(position)).get("AppOperator")).text;
	}

	@Test
	public void tapUninstallsTheAppAndTheEntryLeavesTheCache() throws Exception {
		File apk = writeFile(app.getFilesDir(), "bad.apk", EICAR);
		installApp(app, "com.example.bad", apk);
		addDanger("com.example.bad", apk, true, ScanOperator.ePSOperator_UnInstall);

		ListView list = startAndLoad(1);
		assertEquals("Uninstall", operatorText(list, 0));
		list.performItemClick(null, 0, 0);

		ShadowActivity shadow = shadowOf((Activity) list.getContext());
		ShadowActivity.IntentForResult uninstall = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
		assertEquals("package:com.example.bad", uninstall.intent.getDataString());

		shadowOf(app.getPackageManager()).deletePackage("com.example.bad");
		apk.delete();
		shadow.receiveResult(uninstall.intent, Activity.RESULT_OK, null);

		assertEquals("Uninstalled", operatorText(list, 0));
		assertEquals(0, ScanCache.getInstance(app).size());
	}

	@Test
	public void tapDeletesTheApkFileMarksTheRowDeletedAndTheEntryLeavesTheCache() throws Exception {
		File apk = writeFile(app.getFilesDir(), "copy.apk", EICAR);
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), packageInfo("com.example.copy", apk));
		addDanger("com.example.copy", apk, false, ScanOperator.ePSOperator_Delete);

		ListView list = startAndLoad(1);
		assertEquals("Delete", operatorText(list, 0));
		list.performItemClick(null, 0, 0);

		assertFalse(apk.exists());
		assertEquals(app.getString(R.string.deleted_danger_app), operatorText(list, 0));
		assertEquals(0, ScanCache.getInstance(app).size());
	}

	@Test
	public void handledAndUnreadableEntriesLeaveTheCacheOnLoad() throws Exception {
		File gone = new File(app.getFilesDir(), "gone.apk");
		addDanger("com.example.removed", gone, true, ScanOperator.ePSOperator_UnInstall);
		addDanger("com.example.file", new File(app.getFilesDir(), "deleted.apk"), false,
				ScanOperator.ePSOperator_Delete);

		ListView list = startAndLoad(1);

		// the vanished app shows as uninstalled, the unparsable APK is not listed
		assertEquals("Uninstalled", operatorText(list, 0));
		assertEquals(0, ScanCache.getInstance(app).size());
	}
}
