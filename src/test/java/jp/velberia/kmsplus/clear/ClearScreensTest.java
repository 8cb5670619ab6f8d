package jp.velberia.kmsplus.clear;

import static jp.velberia.kmsplus.clear.ClearTestSupport.PSS_KB;
import static jp.velberia.kmsplus.clear.ClearTestSupport.installApp;
import static jp.velberia.kmsplus.clear.ClearTestSupport.makeFile;
import static jp.velberia.kmsplus.clear.ClearTestSupport.startProcess;
import static jp.velberia.kmsplus.clear.ClearTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AntiTestSupport;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearTestSupport.ProcessShadow.class)
public class ClearScreensTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		ClearTestSupport.reset();
		ClearTestSupport.mountStorage();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		ClearTestSupport.stopProcesses();
	}

	private static void waitForButton(final Activity activity, final int buttonId, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((Button) activity.findViewById(buttonId)).getText().toString());
			}
		});
	}

	/** Taps the home screen's tile of that title and answers the screen it starts. */
	private static String tapHomeTile(Activity home, String title) {
		ViewPager pager = find(home.getWindow().getDecorView(), ViewPager.class).get(0);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			for (GridView grid : find(pager, GridView.class)) {
				for (int i = 0; i < grid.getCount(); i++) {
					if (title.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"))) {
						grid.performItemClick(null, i, i);
						return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
					}
				}
			}
		}
		return null;
	}

	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	@Test
	public void homeTilesOpenTheCleanerTheAppManagerAndThePermissionManager() {
		Activity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		assertEquals(PhoneClearMainActivity.class.getName(), tapHomeTile(home, "Cleaner"));
		assertEquals(AppManagerMainActivity.class.getName(), tapHomeTile(home, "App manager"));
		assertEquals(PermissionActivityX.class.getName(), tapHomeTile(home, "Permission manager"));
	}

	@Test
	public void menuRowsOpenTheirCleaners() {
		PhoneClearMainActivity activity = Robolectric.buildActivity(PhoneClearMainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.activity_phone_clear_main_listview);
		// From SDK 24 only the big-file and download rows are offered.
		assertEquals(2, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(StorageBigFileClearActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		assertEquals(DownloadFileClearActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void memoryCleanKillsTheTickedBackgroundAppsAndCountsTheFreedMemory() throws Exception {
		installApp("com.example.game", "Game", false);
		installApp("com.example.phone", "Phone", true);
		startProcess("com.example.game");
		startProcess("com.example.phone");

		MemoryClearActivity activity = Robolectric.buildActivity(MemoryClearActivity.class).setup().get();
		waitForButton(activity, R.id.activity_memory_clear_onekey, "Clean now");
		ListView list = (ListView) activity.findViewById(R.id.activity_memory_clear_apps);
		assertEquals(1, list.getCount());
		Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals("Game", row.get("title"));
		assertEquals("Memory:50.0MB", row.get("detail"));

		activity.findViewById(R.id.activity_memory_clear_onekey).performClick();
		ShadowActivityManager am = Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE));
		assertEquals("com.example.game", am.getBackgroundPackage());
		assertEquals("Processes ended:1 Memory freed:50.00 MB",
				((TextView) activity.findViewById(R.id.activity_memory_clear_tip)).getText().toString());
		assertEquals(PSS_KB * 1024L, PreferenceStore.getInstance(app).getCleanedSpace());
		assertEquals(0, list.getCount());
	}

	@Test
	public void memoryCleanWithEveryRowUntickedOnlyWarns() throws Exception {
		installApp("com.example.game", "Game", false);
		startProcess("com.example.game");
		MemoryClearActivity activity = Robolectric.buildActivity(MemoryClearActivity.class).setup().get();
		waitForButton(activity, R.id.activity_memory_clear_onekey, "Clean now");
		ListView list = (ListView) activity.findViewById(R.id.activity_memory_clear_apps);
		shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(0).findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox)).performClick();

		activity.findViewById(R.id.activity_memory_clear_onekey).performClick();
		assertEquals("Tick the processes to end first.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getCount());
		assertEquals(0L, PreferenceStore.getInstance(app).getCleanedSpace());
	}

	@Test
	public void junkCleanListsAppCachesAndClearsThemWithOneTap() throws Exception {
		installApp("com.example.cached", "Cached", false);
		installApp("com.example.tiny", "Tiny", false);
		ShadowStorageStatsManager stats = Shadow.extract(app.getSystemService(StorageStatsManager.class));
		stats.addStorageStats(StorageManager.UUID_DEFAULT, "com.example.cached", Process.myUserHandle(), cache(5 * 1024 * 1024));
		// 12288 bytes or less is not worth clearing.
		stats.addStorageStats(StorageManager.UUID_DEFAULT, "com.example.tiny", Process.myUserHandle(), cache(12288));
		File cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.cached/cache");
		makeFile(cacheDir, "thumb.tmp", 4096);

		ShitFileClearActivity activity = Robolectric.buildActivity(ShitFileClearActivity.class).setup().get();
		waitForButton(activity, R.id.activity_cache_file_clear_onekey, "Clean now");
		ListView list = (ListView) activity.findViewById(R.id.activity_cache_file_clear_apps);
		assertEquals(1, list.getCount());
		assertEquals("Cached", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
		TextView tip = (TextView) activity.findViewById(R.id.activity_cache_file_clear_tip);
		assertEquals("Apps with cache:1 Can free:5.00 MB", tip.getText().toString());

		activity.findViewById(R.id.activity_cache_file_clear_onekey).performClick();
		waitForButton(activity, R.id.activity_cache_file_clear_onekey, "Done");
		assertFalse(cacheDir.exists());
		assertEquals("Cleaned: 5.00 MB", tip.getText().toString());
		assertEquals(5 * 1024 * 1024L, PreferenceStore.getInstance(app).getCleanedSpace());
		assertEquals(0, list.getCount());
	}

	@Test
	public void systemJunkListsTheApkFilesAndDeletesTheTickedOne() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		File old = makeFile(dir, "old.apk", 3 * 1024 * 1024);
		File kept = makeFile(dir, "kept.apk", 2048);
		makeFile(dir, "notes.txt", 1024);
		File installed = makeFile(dir, "installed.apk", 4096);
		AntiTestSupport.installApp(app, "com.example.installed", installed);
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(installed.getPath(),
				AntiTestSupport.packageInfo("com.example.installed", installed));

		ShitFileClearActivity activity = Robolectric.buildActivity(ShitFileClearActivity.class).setup().get();
		TabBar tabBar = (TabBar) activity.findViewById(R.id.activity_shit_file_clear_bar);
		tabBar.getChildAt(1).findViewById(R.id.idClickableArea).performClick();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.activity_shit_file_clear_viewpager)).getCurrentItem());
		final TextView tip = (TextView) activity.findViewById(R.id.layout_deep_clear_tip);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "APK file:2".equals(tip.getText().toString());
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.layout_deep_clear_list);
		assertEquals(2, list.getCount());
		shadowOf(list).populateItems();
		int row = "old.apk".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("appName")) ? 0 : 1;
		assertEquals("3.00MB", ((TextView) list.getChildAt(row).findViewById(R.id.layout_deep_clear_text3)).getText().toString());
		list.getChildAt(row).performClick();

		activity.findViewById(R.id.layout_deep_clear_delete).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Deleted 1 of 2 files".equals(tip.getText().toString());
			}
		});
		assertFalse(old.exists());
		assertTrue(kept.exists());
		assertEquals(1, list.getCount());
		assertEquals(3 * 1024 * 1024L, PreferenceStore.getInstance(app).getCleanedSpace());
	}

	private static StorageStats cache(long bytes) {
		StorageStats s = new StorageStats();
		s.cacheBytes = bytes;
		return s;
	}
}
