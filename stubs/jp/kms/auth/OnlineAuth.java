// Stand-in for the licence SDK jp.kms.auth.OnlineAuth (the maker's licence server, not to be had):
// it refuses every serial, and hands over a serial only when the launching intent carries one.
package jp.kms.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class OnlineAuth {
	/** Refusal codes as the callers show them: 3 = no such serial, 8 = no serial given. */
	public int onlineauth(Context context, String hwid, String product, String serial) {
		return TextUtils.isEmpty(serial) ? 8 : 3;
	}

	public String getSN(Context context, Intent intent, String hwid) {
		String serial = intent == null ? null : intent.getStringExtra("sn_code");
		return TextUtils.isEmpty(serial) ? "NO_SERIAL" : serial;
	}
}
