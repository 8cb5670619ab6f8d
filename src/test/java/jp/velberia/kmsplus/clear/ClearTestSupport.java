package jp.velberia.kmsplus.clear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.PreferenceStore;

/**
 * Data made for the cleaner tests: installed apps, files on shadow storage and running processes
 * (host processes named like the app, which /proc lists), and a wait for background work.
 */
public class ClearTestSupport {
	/** Every process's PSS in kB, as ProcessShadow reports it. */
	public static final int PSS_KB = 51200;
	private static final List<Process> running = new ArrayList<Process>();

	/**
	 * The system's side of ActivityManager: memory of any pid, and killBackgroundProcesses ends
	 * the host processes named after the package.
	 */
	@Implements(ActivityManager.class)
	public static class ProcessShadow extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				infos[i].dalvikPss = PSS_KB;
			}
			return infos;
		}

		@Implementation
		@Override
		protected void killBackgroundProcesses(String packageName) {
			super.killBackgroundProcesses(packageName);
			for (Process p : new ArrayList<Process>(running)) {
				if (packageName.equals(cmdline(p))) {
					p.destroy();
					try {
						p.waitFor();
					} catch (InterruptedException e) {
					}
					running.remove(p);
				}
			}
		}
	}

	public static void reset() throws Exception {
		Field f = PreferenceStore.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	public static void installApp(String packageName, String label, boolean system, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = permissions.length == 0 ? null : permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.processName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static String cmdline(Process p) {
		try {
			return new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline")), "UTF-8").trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** Starts a host process whose name is the given process name. */
	public static void startProcess(final String name) throws Exception {
		final Process p = new ProcessBuilder("bash", "-c", "exec -a " + name + " cat").start();
		running.add(p);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return name.equals(cmdline(p));
			}
		});
	}

	public static void stopProcesses() {
		for (Process p : running) {
			p.destroy();
		}
		running.clear();
	}

	public static void mountStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A file of the given length (sparse, so big ones cost nothing). */
	public static File makeFile(File dir, String name, long length) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(length);
		raf.close();
		return file;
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
}
