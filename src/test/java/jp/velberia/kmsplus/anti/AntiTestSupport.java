package jp.velberia.kmsplus.anti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.PreferenceStore;

/** Shared set-up for the anti and exam tests. */
public final class AntiTestSupport {
	/** The EICAR test file: its MD5 is on the app's known-bad list. */
	public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/** The app's singletons keep the Context of the test that made them. */
	public static void resetSingletons() throws Exception {
		clear(ScanCache.class, "instance");
		clear(FileScanner.class, "instance");
		clear(ResultCache.class, "instance");
		clear(PreferenceStore.class, "sInstance");
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	public static File writeFile(File dir, String name, String content) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("US-ASCII"));
		out.close();
		return file;
	}

	public static PackageInfo packageInfo(String packageName, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		return info;
	}

	public static void installApp(Context context, String packageName, File apk) {
		shadowOf(context.getPackageManager()).installPackage(packageInfo(packageName, apk));
	}

	/** Runs the main looper until done answers true (10 s at most). */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Taps the home screen's tile of that title and answers the intent it starts. */
	public static Intent tapHomeTile(Activity home, String title) {
		ViewPager pager = (ViewPager) find(home.getWindow().getDecorView(), ViewPager.class);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			GridView grid = (GridView) find(pager.getChildAt(page), GridView.class);
			for (int i = 0; grid != null && i < grid.getCount(); i++) {
				if (title.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"))) {
					grid.performItemClick(null, i, i);
					return shadowOf(home).getNextStartedActivity();
				}
			}
		}
		return null;
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
