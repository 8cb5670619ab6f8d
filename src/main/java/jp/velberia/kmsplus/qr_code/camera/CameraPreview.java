package jp.velberia.kmsplus.qr_code.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import h2.AppNavigator;

/**
 * Shows the camera preview. The preview runs while both a camera and a ready surface are there;
 * the listener is told each time it starts.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface PreviewListener {
        void onPreviewReady();
    }

    private Camera camera;
    private boolean surfaceReady = false;
    private PreviewListener listener;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setIPreview(PreviewListener listener) {
        this.listener = listener;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.setDisplayOrientation(AppNavigator.isPortrait(getContext()) ? 90 : 0);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (listener != null) {
            listener.onPreviewReady();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopPreview();
    }
}
