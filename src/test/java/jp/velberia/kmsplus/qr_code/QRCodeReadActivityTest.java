package jp.velberia.kmsplus.qr_code;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.velberia.kmsplus.qr_code.camera.QRCodeView;

@RunWith(RobolectricTestRunner.class)
public class QRCodeReadActivityTest {

    /** A 100 x 100 NV21 frame showing a QR code of text in the middle of a white picture. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 66, 66);
        byte[] data = new byte[100 * 100 * 3 / 2];
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, 100 * 100, data.length, (byte) 128);
        int size = matrix.getWidth(), offset = (100 - size) / 2;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (matrix.get(x, y)) {
                    data[(offset + y) * 100 + offset + x] = 0;
                }
            }
        }
        return data;
    }

    @Test
    public void previewFrameWithQrCodeShowsItsText() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        QRCodeReadActivity activity = Robolectric.buildActivity(QRCodeReadActivity.class).setup().get();
        QRCodeView view = (QRCodeView) activity.findViewById(R.id.qr_code_view);
        // The host turns the preview JPEG into a 100 x 100 bitmap, so the frame has that size.
        Camera.Parameters parameters = view.camera.getParameters();
        parameters.setPreviewSize(100, 100);
        view.camera.setParameters(parameters);

        view.onPreviewFrame(frame("https://example.com/qr"), view.camera);
        view.decodeTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://example.com/qr", ((TextView) activity.findViewById(R.id.qr_code_result)).getText().toString());
    }

    @Test
    public void reopeningKeepsTheBackCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<QRCodeReadActivity> controller = Robolectric.buildActivity(QRCodeReadActivity.class).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        controller.pause().resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
