package jp.velberia.kmsplus.appLock;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.FileOutputStream;

/**
 * The intruder photo below API 21: previews the front camera in the layout's cameraPreviewLower
 * and writes one JPEG still to the cache directory as invader.jpg.
 */
@SuppressWarnings("deprecation")
public class CameraCapture {

    private Activity activity;
    private Camera camera;
    private CameraPreviewLower preview;

    public CameraCapture(Activity activity) {
        this.activity = activity;
        final View cameraPreview = activity.findViewById(R.id.cameraPreview);
        // Made on the lock screen's own thread, so the view is hidden on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraPreview.setVisibility(View.GONE);
            }
        });
        preview = (CameraPreviewLower) activity.findViewById(R.id.cameraPreviewLower);
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(i);
                preview.setCamera(camera);
                break;
            }
        }
    }

    public void setPreviewAlpha(float alpha) {
        preview.setAlpha(alpha);
    }

    public void takePicture() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                try {
                    FileOutputStream out = new FileOutputStream(activity.getCacheDir() + "/invader.jpg");
                    out.write(data);
                    out.close();
                } catch (Exception e) {
                    Log.d("CameraCapture", "Error " + e.getMessage());
                }
            }
        });
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
