package jp.velberia.kmsplus.procesManager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Finds the ApplicationInfo of a running process by its name, or null: a process such as
 * "pkg:remote" maps to the package "pkg".
 */
public class PackageLookup {
	private PackageManager pm;

	public PackageLookup(Context context) {
		pm = context.getPackageManager();
	}

	public ApplicationInfo getAppInfo(String processName) {
		if (processName == null) {
			return null;
		}
		String name = processName;
		int colon = name.indexOf(':');
		if (colon > 0) {
			name = name.substring(0, colon);
		}
		try {
			return pm.getApplicationInfo(name, PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
