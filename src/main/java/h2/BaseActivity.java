package h2;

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

	// ---- browser ----

	// ---- push ----

}
