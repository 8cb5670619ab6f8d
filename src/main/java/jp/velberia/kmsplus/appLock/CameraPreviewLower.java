/*
 * Shows a live preview from an android.hardware.Camera supplied by the caller, either through the
 * two-argument constructor or through setCamera. Both paths register this view as the holder's
 * callback and start the preview immediately. surfaceChanged stops and restarts the preview on the
 * same holder whenever the surface size or format changes. The Camera belongs to the caller: this
 * class never opens or releases it, and surfaceDestroyed only logs.
 */
package jp.velberia.kmsplus.appLock;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * リアルタイムカメラ
 */
public class CameraPreviewLower extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Set only by the Camera-taking constructor or setCamera; the other constructors leave it and
     * holder null.
     */
    private Camera camera;
    private SurfaceHolder holder;

    public CameraPreviewLower(Context context) {
        super(context);
    }

    public CameraPreviewLower(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraPreviewLower(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreviewLower(Context context, Camera mCamera) {
        super(context);
        camera = mCamera;
        holder = getHolder();
        holder.addCallback(this);
        // プレビューウィンドウ作成時のタイプ設定
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setCamera(Camera mCamera) {
        Log.d("CameraPreview", "camera preview init start");
        camera = mCamera;
        holder = getHolder();
        holder.addCallback(this);
        // プレビューウィンドウ作成時のタイプ設定
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("CameraPreview", "camera preview init end");
    }

    /**
     * プレビューのサイズを変更すると呼ぶ
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Checks the stored holder rather than the parameter, and skips the restart when no
        // surface exists yet.
        if (this.holder.getSurface() == null) {
            // view not exist
            return;
        }
        // A stopPreview failure is ignored so the restart below still runs, for example when no
        // preview was running.
        try {
            camera.stopPreview();
        } catch (Exception e) {

        }
        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraPreview",
                    "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceCreated begin");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceDestroyed");
    }
}
