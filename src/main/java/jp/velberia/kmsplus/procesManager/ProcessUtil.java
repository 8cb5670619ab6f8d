package jp.velberia.kmsplus.procesManager;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class ProcessUtil {

	/**
	 * The system's details screen of the installed package.
	 */
	public static Intent getPackageIntent(String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packageName, null));
		return intent;
	}
}
