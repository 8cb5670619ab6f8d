package h2;

import jp.velberia.kmsplus.ScreenTracker;

/**
 * Other-version name of ScreenTracker.
 */
public class ActivityTracker {
	public static ScreenTracker getInstance() {
		return ScreenTracker.getInstance();
	}

	// ---- burglar ----

	// ---- traffic ----

}
