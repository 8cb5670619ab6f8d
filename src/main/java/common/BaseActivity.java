package common;

import android.view.View;

/**
 * Other-version base screen: jp.velberia.kmsplus.BaseActivity under the member names its
 * screens call.
 */
public class BaseActivity extends jp.velberia.kmsplus.BaseActivity {
	// ---- applock ----

	// ---- burglar ----

	// ---- traffic ----
	protected void setTitleText(String title) {
		setTitle2(title);
	}

	protected void setSettingClickListener(View.OnClickListener listener) {
		setSettingListener(listener);
	}

	// ---- browser ----

	// ---- push ----

}
