package a3;

import b3.ScanResult;

/**
 * Told by QRCodeView when a frame decodes or the camera cannot be opened.
 */
public interface ScanResultListener {
    void onScanSuccess(ScanResult result);

    void onScanFailure();
}
