package h2;

import android.content.Context;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Map;

/**
 * Stand-in for the account sign-in service of the other version, which is not rebuilt: every
 * request is refused (the user is told the service is not available) and nobody gets signed in.
 */
public class ServerApi {
	public static final String helpUrl = "https://account.example/help";
	public static final String forgetPasswordUrl = "https://account.example/password?lang=";

	public static void login(Context context, Map<String, String> params) {
		refuse(context);
	}

	public static void register(Context context, Map<String, String> params) {
		refuse(context);
	}

	public static void requestVerifyCode(Context context, String email) {
		refuse(context);
	}

	private static void refuse(Context context) {
		Toast.makeText(context, R.string.service_exception, Toast.LENGTH_LONG).show();
	}
}
