package h2;

/**
 * Other-version base screen: jp.velberia.kmsplus.BaseActivity under the member names its
 * screens call.
 */
public class BaseActivity2 extends jp.velberia.kmsplus.BaseActivity {
	// ---- applock ----

	// ---- burglar ----

	// ---- traffic ----

	// ---- browser ----
	protected void setTitleText(String title) {
		setTitle2(title);
	}

	protected void setToolbarTitle(String title) {
		setTitle2(title);
	}

	// ---- push ----

}
