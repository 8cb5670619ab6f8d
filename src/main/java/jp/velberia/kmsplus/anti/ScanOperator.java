package jp.velberia.kmsplus.anti;

// ScanCache stores ordinal(): the order is UnInstall=0, UnInstalled=1, Delete=2, Deleted=3
public enum ScanOperator {
	ePSOperator_UnInstall,
	ePSOperator_UnInstalled,
	ePSOperator_Delete,
	ePSOperator_Deleted
}
