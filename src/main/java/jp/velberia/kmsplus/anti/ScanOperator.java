package jp.velberia.kmsplus.anti;

/**
 * What can be done, or was done, with a danger. ScanCache stores the ordinal.
 */
public enum ScanOperator {
	ePSOperator_UnInstall,
	ePSOperator_UnInstalled,
	ePSOperator_Delete,
	ePSOperator_Deleted
}
