package jp.velberia.kmsplus.anti;

/**
 * Static helpers shared by the features.
 */
public class AntiUtils {
	// ---- main ----

	// ---- anti ----

	// ---- clear ----

	// ---- applock ----

	// ---- block ----

	// ---- burglar ----

	// ---- traffic ----

	// ---- browser ----

	// ---- push ----

}
