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
	/** The tablet-only OEM has no mobile data: no mobile traffic page. */
	public static boolean isWifiOnly() {
		return isOemOnlyTablet();
	}

	/** The Tone OEM's dark theme shows highlight text in yellow. */
	public static boolean isHighlightTheme() {
		return isOemTone();
	}

	// ---- browser ----
	/** The safe browser's URL blocker (VPN) is in the main edition. */
	public static boolean isVpnEdition() {
		return EditionConfig.isMainEdition();
	}

	/** The VPN's auto on/off goes with the VPN. */
	public static boolean isAutoOnOffEdition() {
		return isVpnEdition();
	}

	public static boolean hasAutoOnOff() {
		return isAutoOnOffEdition();
	}

	public static boolean supportsAutoOnOff() {
		return isAutoOnOffEdition();
	}

	/** No edition of this program drops the browser shortcut, the VPN, its switch or the blue-light filter. */
	public static boolean isShortcutExcludedEdition() {
		return false;
	}

	public static boolean isVpnExcludedEdition() {
		return false;
	}

	public static boolean isVpnSwitchHidden() {
		return false;
	}

	public static boolean isBlueLightExcludedEdition() {
		return false;
	}

	// ---- push ----

	/** The "project 100" start path (user type, serial): the 100s editions. */
	public static boolean isProject100Enabled() {
		return EditionConfig.isEdition100s();
	}

	/** OEM12 is edition 104 (its first-start notices, white phone-check text). */
	public static boolean isOem12() {
		return EditionConfig.isEdition104();
	}

	/** The Tone OEM is edition 108 (its own home layout). */
	public static boolean isOemTone() {
		return EditionConfig.isEdition108();
	}

	/** No edition of this program is one of these OEMs. */
	public static boolean isOem51() {
		return false;
	}

	public static boolean isOem5kms() {
		return false;
	}

	public static boolean isOem5Kms() {
		return isOem5kms();
	}

	public static boolean isOemOnlyTablet() {
		return false;
	}

	public static boolean isOemSpecial() {
		return false;
	}

	public static boolean useWhiteText() {
		return isOemSpecial();
	}

	/** No service of this program waits for the policy agreement; storing it is enough. */
	public static void onPolicyAgreed() {
	}

	public static void applyPolicyAgreement() {
		onPolicyAgreed();
	}

}
