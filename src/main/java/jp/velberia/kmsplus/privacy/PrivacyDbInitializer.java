/*
 * Calls PrivacyDatabase.initDatabase for privacy.db whenever handleChange is invoked with a
 * context.
 */
package jp.velberia.kmsplus.privacy;

import android.content.Context;

import jp.velberia.kmsplus.core.BaseObserver;

public class PrivacyDbInitializer extends BaseObserver {
	@Override
	public void handleChange(Context context) {
		PrivacyDatabase.initDatabase("privacy.db",context);
	}
}
