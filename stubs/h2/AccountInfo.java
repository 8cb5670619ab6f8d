package h2;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the signed-in account of the other version's sign-in service (see ServerApi):
 * no account is ever signed in, so name and e-mail are empty.
 */
public class AccountInfo {
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAccountName(Context context) {
		return "";
	}

	public static String getAccountEmail(Context context) {
		return "";
	}
}
