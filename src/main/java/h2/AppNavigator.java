package h2;

import android.content.Context;
import android.util.Patterns;

import java.util.Locale;

/**
 * Other-version helpers; each forwards to the program's own helper that does the job.
 */
public class AppNavigator {
	// ---- applock ----

	// ---- burglar ----
	public static boolean isValidPassword(String password) {
		return password.length() >= 6;
	}

	public static boolean isValidUserId(String userId) {
		return Patterns.EMAIL_ADDRESS.matcher(userId).matches();
	}

	public static String getLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

	// ---- traffic ----

	// ---- browser ----

	// ---- push ----

}
