package jp.velberia.kmsplus;

/**
 * Edition switches, answered from EditionConfig.
 */
public class FeatureFlags {
	// ---- anti ----

	// ---- clear ----

	// ---- applock ----

	// ---- block ----

	// ---- burglar ----

	// ---- traffic ----
	/**
	 * A Wi-Fi-only build shows no mobile traffic page; no edition in EditionConfig is one.
	 */
	public static boolean isWifiOnly() {
		return false;
	}

	/**
	 * Edition 108's dark theme shows highlight text in yellow.
	 */
	public static boolean isHighlightTheme() {
		return EditionConfig.isEdition108();
	}

	// ---- browser ----

	// ---- push ----

}
