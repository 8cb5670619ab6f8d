package h2;

import android.view.View;

/**
 * Other-version base screen: jp.velberia.kmsplus.BaseActivity under the member names its
 * screens call.
 */
public class BaseActivity extends jp.velberia.kmsplus.BaseActivity {
	// ---- applock ----

	// ---- burglar ----
	protected void setTitleText(String title) {
		setTitle2(title);
	}

	// ---- traffic ----
	protected void setHeaderAction(View.OnClickListener listener) {
		setSettingListener(listener);
	}

	public void showMessage(int res) {
		showToastRes(res);
	}

	// ---- browser ----

	// ---- push ----

}
