package jp.velberia.kmsplus.qr_code;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import a3.ScanResultListener;

import b3.ScanResult;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.qr_code.camera.QRCodeView;

/**
 * The QR tile's screen: the camera scanner, and the text of the last code read below it.
 */
public class QRCodeReadActivity extends BaseActivity implements ScanResultListener {

	private QRCodeView qrCodeView;
	private TextView resultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.title_qr_code);
		setContentLayout(R.layout.activity_qr_code_read);
		super.onCreate(savedInstanceState);
		qrCodeView = (QRCodeView) findViewById(R.id.qr_code_view);
		resultText = (TextView) findViewById(R.id.qr_code_result);
		qrCodeView.setScanResultInterface(this);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			qrCodeView.openDefaultCamera();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			qrCodeView.openDefaultCamera();
		}
	}

	@Override
	protected void onPause() {
		qrCodeView.releaseCamera();
		super.onPause();
	}

	@Override
	public void onScanSuccess(ScanResult result) {
		resultText.setText(result.text);
	}

	@Override
	public void onScanFailure() {
		resultText.setText(R.string.qr_code_camera_failed);
	}
}
