package jp.velberia.kmsplus.anti;

// One entry of a cloud batch query and its error code (0 = answered, negative = failed)
public class CloudScanItem {
	private ScanEntry entry;
	private int errorCode;

	public ScanEntry getEntry() {
		return entry;
	}

	public void setEntry(ScanEntry entry) {
		this.entry = entry;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
