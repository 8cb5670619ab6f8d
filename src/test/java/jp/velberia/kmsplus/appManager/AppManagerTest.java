package jp.velberia.kmsplus.appManager;

import static jp.velberia.kmsplus.clear.ClearTestSupport.installApp;
import static jp.velberia.kmsplus.clear.ClearTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.clear.ClearTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	private AppManagerMainActivity activity;

	@Before
	public void setUp() throws Exception {
		ClearTestSupport.reset();
		ClearTestSupport.mountStorage();
		installApp("com.example.notes", "Notes", false);
		installApp("com.example.settings", "Settings", true);
	}

	private ListView waitForRows(int page, int listId, final int rows) throws Exception {
		final ListView list = (ListView) activity.views.get(page).findViewById(listId);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == rows;
			}
		});
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void userAppsListWithUninstallAndAnUninstalledAppLeavesTheList() throws Exception {
		activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
		ListView user = waitForRows(0, R.id.activity_app_manager_listview, 1);
		View row = user.getChildAt(0);
		assertEquals("Notes", text(row, R.id.layout_li_mtt_mbt_rbutton_mttext));

		row.findViewById(R.id.layout_li_mtt_mbt_rbutton_button).performClick();
		ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
		assertEquals("package:com.example.notes", uninstall.intent.getDataString());

		shadowOf(activity.getPackageManager()).deletePackage("com.example.notes");
		shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
		assertEquals(0, user.getCount());
		assertEquals("0 apps", ((TextView) activity.views.get(0).findViewById(R.id.activity_app_manager_textview)).getText().toString());
	}

	@Test
	public void systemAppsTabListsSystemAppsWithoutUninstallAndRowsOpenDetails() throws Exception {
		activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.activity_app_manager_main_viewpager)).setCurrentItem(1);
		ListView system = waitForRows(1, R.id.activity_app_manager_listview, 1);
		View row = system.getChildAt(0);
		assertEquals("Settings", text(row, R.id.layout_li_mtt_mbt_rbutton_mttext));
		assertEquals(View.GONE, row.findViewById(R.id.layout_li_mtt_mbt_rbutton_button).getVisibility());
		row.performClick();
		assertEquals("package:com.example.settings", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
	}

	/** Copies the test resources APK to Download/copy.apk on external storage. */
	private File copyApkToStorage() throws Exception {
		Properties config = new Properties();
		InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties");
		config.load(in);
		in.close();
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/copy.apk");
		apk.getParentFile().mkdirs();
		Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), apk.toPath());
		return apk;
	}

	@Test
	public void sortingAnEmptyUserAppListBySizeKeepsItEmpty() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.notes");
		activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
		final Spinner ranking = (Spinner) activity.views.get(0).findViewById(R.id.activity_app_manager_ranking_spinner);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ranking.getVisibility() == View.VISIBLE;
			}
		});
		ranking.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ranking.getSelectedItemPosition());
		assertEquals(0, ((ListView) activity.views.get(0).findViewById(R.id.activity_app_manager_listview)).getCount());
	}

	@Test
	public void apkFilesTabListsApksOnStorageAndDeletesTheCheckedOnes() throws Exception {
		File apk = copyApkToStorage();

		activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.activity_app_manager_main_viewpager)).setCurrentItem(2);
		ListView apks = waitForRows(2, R.id.idPackageManagerInstalledPackageList, 1);
		View row = apks.getChildAt(0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), text(row, R.id.layout_li_mtt_mbt_rcheckbox_mttext));
		assertEquals("Installed", text(row, R.id.layout_li_mtt_mbt_rcheckbox_flag));

		long size = apk.length();
		row.performClick();
		activity.views.get(2).findViewById(R.id.idPackageManagerDelete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(apk.exists());
		assertEquals(0, apks.getCount());
		assertEquals(size, PreferenceStore.getInstance(activity).getCleanedSpace());
	}

	@Test
	public void apkFilesTabListsApksUnderACommaDecimalLocale() throws Exception {
		copyApkToStorage();
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
			((ViewPager) activity.findViewById(R.id.activity_app_manager_main_viewpager)).setCurrentItem(2);
			ListView apks = waitForRows(2, R.id.idPackageManagerInstalledPackageList, 1);
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
					text(apks.getChildAt(0), R.id.layout_li_mtt_mbt_rcheckbox_mttext));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
