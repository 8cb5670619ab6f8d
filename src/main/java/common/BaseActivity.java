package common;

/**
 * Other-version base screen: jp.velberia.kmsplus.BaseActivity under the member names its
 * screens call.
 */
public class BaseActivity extends jp.velberia.kmsplus.BaseActivity {
	// ---- applock ----

	// ---- burglar ----

	// ---- traffic ----

	// ---- browser ----

	// ---- push ----

}
