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

	// ---- browser ----

	// ---- push ----

}
