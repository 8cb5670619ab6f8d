/*
 * Opens each camera that is not back facing and shows its preview in the activity's CameraPreview
 * view. After 3 seconds of preview it captures one JPEG and writes it to invader.jpg in the
 * activity's cache directory. Control passes through callbacks: openCamera, then onOpened,
 * startPreview, the preview session's onConfigured (a repeating request plus a delayed
 * takePicture), takePicture building a second session, its onConfigured issuing the capture, the
 * image listener saving the bytes, and the capture callback closing the device. cameraDevice,
 * previewSize and the request builders are fields that these callbacks share, and each step
 * expects the earlier ones to have set them. The constructor needs the activity's layout with both
 * preview views already set.
 */
package jp.velberia.kmsplus.appLock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velberia.kmsplus.burglar.CameraPreview;

@SuppressLint("NewApi")
public class IntruderPhotoCapture {

    final String logTag = "MCamera";

    private Activity activity;
    CameraManager cameraManager;
    private CameraPreview preview;
    /**
     * The timestamp is taken when the object is built. The name is used only in the media-scan
     * path, while saveImage always writes invader.jpg.
     */
    String fileName = "pic_" + System.currentTimeMillis() + ".jpg"; // 撮影する画像のファイル名
    /**
     * Public DCIM directory. saveImage creates it if it is missing, and takePicture scans a path
     * inside it.
     */
    String saveDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .getAbsolutePath() + File.separator; // 保存するディレクトリ

    private CameraDevice cameraDevice;
    private Size previewSize;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest.Builder pictureRequestBuilder;
    private CameraCaptureSession captureSession;

    /**
     * Looper of the CameraPicture thread, which receives the image listener, the picture session
     * callbacks and the capture callback.
     */
    Handler pictureHandler;

    /**
     * Maps Surface rotation constants to degrees for JPEG_ORIENTATION. takePicture looks up the
     * ROTATION_270 entry, so captures are tagged 270, and the display rotation it reads is only
     * logged.
     */
    private static final SparseIntArray jpegOrientations = new SparseIntArray();
    static {
        jpegOrientations.append(Surface.ROTATION_0, 0);
        jpegOrientations.append(Surface.ROTATION_90, 90);
        jpegOrientations.append(Surface.ROTATION_180, 180);
        jpegOrientations.append(Surface.ROTATION_270, 270);
    }

    public IntruderPhotoCapture(Activity activity) {
        this.activity = activity;
        initViews();
    }

    /**
     * Overwrites invader.jpg in the cache directory each time, so only the latest photo is kept.
     * Errors inside the try are logged, not thrown, and only close can pass an IOException up.
     */
    private void saveImage(byte[] bytes) throws IOException {
        File savePath = new File(activity.getCacheDir() + "/invader.jpg");
        Log.d(logTag, String.format(
                "start saving image. saveDir:%s, saveFileName:%s",
                activity.getCacheDir(), "invader.jpg"));
        OutputStream out = null;
        try {
            File dir = new File(saveDir);
            if (!dir.exists()) {
                Log.d(logTag, "Not Found Dir and create new one");
                dir.mkdir();
            }
            if (!savePath.exists()) {
                Log.d(logTag, "Not Found file and create new one");
                savePath.createNewFile();
            }
            out = new FileOutputStream(savePath);
            out.write(bytes);
        } catch (Exception e) {
            Log.d(logTag, "Error " + e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns the device's JPEG output sizes in the order the stream configuration map reports
     * them, or null when no characteristics are given. takePicture uses element 0.
     */
    private Size[] getJpegSizes(CameraCharacteristics characteristics) {

        Size[] jpegSize = null;
        if (null != characteristics) {
            jpegSize = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.JPEG);
            if (null != jpegSize && jpegSize.length > 0) {
                jpegSize[0].getWidth();
                jpegSize[0].getHeight();
            }
        }
        return jpegSize;
    }

    /**
     * findViewById only works once the activity's content view holds cameraPreview and
     * cameraPreviewLower.
     */
    private void initViews() {
        preview = (CameraPreview) activity.findViewById(R.id.cameraPreview);
        final View lower = activity.findViewById(R.id.cameraPreviewLower);
        // Made on the lock screen's own thread, so the view is hidden on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lower.setVisibility(View.GONE);
            }
        });

        cameraManager = (CameraManager) activity
                .getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * カメラを解放します。
     */
    public void releaseCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Does nothing without CAMERA permission, and the View argument is unused. For each camera
     * whose LENS_FACING is not BACK, it records the first SurfaceTexture output size and opens the
     * camera. The null handler delivers the callbacks on the calling thread's Looper. When several
     * cameras qualify, previewSize and cameraDevice end up holding whichever one came last.
     */
    public void openCamera(View v) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "camera permission granted and start preparing preview");
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager
                            .getCameraCharacteristics(cameraId);
                    // Only cameras that are not back facing are used.
                    Integer cameraDirection = characteristics
                            .get(CameraCharacteristics.LENS_FACING);
                    if (cameraDirection != CameraCharacteristics.LENS_FACING_BACK) {
                        previewSize = characteristics
                                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                                .getOutputSizes(
                                        SurfaceTexture.class)[0];

                        cameraManager.openCamera(cameraId, deviceStateCallback,
                                null);
                    }
                }
            } catch (CameraAccessException e) {
                Log.d(logTag, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * onOpened stores the device and starts the preview. Error, disconnect and close all close the
     * device and null the field, so later steps see null and return early.
     */
    CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            Log.d(logTag, "Camera is open");
            startPreview();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d(logTag,
                    "Camera is error " + String.valueOf(error));
            if (camera != null) {
                camera.close();
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(logTag, "Camera is disconnnected");
            if (camera != null) {
                camera.close();
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(logTag, "Camera is close ");
            if (camera != null) {
                camera.close();
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
    };

    /**
     * Returns without a preview when the device, the size or the view's texture is not ready yet.
     * The texture buffer is sized to previewSize so that it matches the camera output.
     */
    protected void startPreview() {
        if (cameraDevice == null || previewSize == null) {
            return;
        }
        SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
        if (null == surfaceTexture) {
            return;
        }
        Log.d(logTag, "Start Preview");
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(),
                previewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        try {
            // If this throws, the exception is only logged, and previewRequestBuilder may still be
            // null on the next line.
            previewRequestBuilder = cameraDevice
                    .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            Log.d(logTag, String.valueOf(e.getMessage()));
        }

        previewRequestBuilder.addTarget(previewSurface);
        try {
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                    sessionStateCallback, null);
        } catch (CameraAccessException e) {
            Log.d(logTag, String.valueOf(e.getMessage()));
        }
    }

    CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        // Continuous-picture autofocus lets focus settle during the 3-second preview before the
        // still capture.
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            if (cameraDevice == null) {
                return;
            }
            Log.d(logTag, "mSessionStateCallback");
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Preview frames are handled on their own thread.
            HandlerThread previewThread = new HandlerThread("CameraPreview");
            previewThread.start();
            Handler previewHandler = new Handler(previewThread.getLooper());
            try {
                session.setRepeatingRequest(previewRequestBuilder.build(),
                        previewCaptureCallback, previewHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // Let the preview run for a while before taking the picture. The picture is posted
            // 3000 ms later to the thread that delivers session callbacks (the main thread when
            // openCamera ran there), which stays free meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    takePicture();
                }
            }, 3000);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Reports the failure only, and no picture is taken after it.
            Toast.makeText(activity, "onConfigureFailed", Toast.LENGTH_LONG)
                    .show();
        }

    };

    /**
     * Only logs each completed preview frame.
     */
    CameraCaptureSession.CaptureCallback previewCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Log.d(logTag, "mCaptureCallBack");
        }
    };

    /**
     * Builds a single-image ImageReader at the first JPEG size and opens a new session over the
     * JPEG surface plus a fresh surface on the preview texture. Opening a new session on the same
     * device closes the preview session. The still request targets only the JPEG surface. The
     * media scan starts right away, before the capture has run.
     */
    protected void takePicture() {
        if (null == cameraDevice) {
            return;
        }

        try {
            CameraCharacteristics characteristics = cameraManager
                    .getCameraCharacteristics(cameraDevice.getId());
            Size[] sizes = getJpegSizes(characteristics);
            // maxImages is 1, so the listener must close each image before the reader can hand out
            // another.
            ImageReader jp = ImageReader.newInstance(sizes[0].getWidth(),
                    sizes[0].getHeight(), ImageFormat.JPEG, 1);
            List<Surface> outputSurfaces = new ArrayList<Surface>(2);
            outputSurfaces.add(jp.getSurface());
            outputSurfaces.add(new Surface(preview.getSurfaceTexture()));

            pictureRequestBuilder = cameraDevice
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            pictureRequestBuilder.addTarget(jp.getSurface());
            pictureRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);
            int rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();

            Log.d(logTag, "rotation:" + String.valueOf(rotation));
            pictureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    jpegOrientations.get(Surface.ROTATION_270));
            HandlerThread pictureThread = new HandlerThread("CameraPicture");
            pictureThread.start();
            pictureHandler = new Handler(pictureThread.getLooper());
            jp.setOnImageAvailableListener(imageAvailableListener,
                    pictureHandler);
            cameraDevice.createCaptureSession(outputSurfaces,
                    pictureSessionCallback, pictureHandler);

            String[] paths = new String[]{saveDir + "/" + fileName}; // 保存先のパス
            String[] mimeTypes = new String[]{"image/jpeg"}; // 保存する画像の型
            MediaScannerConnection.scanFile(
                    activity.getApplicationContext(), // Contextオブジェクト
                    paths, // 保存先のパス
                    mimeTypes, // 保存する画像の型
                    scanListener); // メディア スキャン時のリスナ
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    };

    /**
     * Runs on pictureHandler. A JPEG image has one plane holding the compressed bytes, and the
     * whole buffer capacity is copied before saving. The image is closed in finally so the
     * one-image reader is freed even when saving fails.
     */
    ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            ByteBuffer buffer = null;
            try {
                image = reader.acquireLatestImage();
                buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.capacity()];
                buffer.get(bytes);

                saveImage(bytes);
            } catch (FileNotFoundException fe) {
                Log.d(logTag, "file not found: " + fe.getMessage());
                fe.printStackTrace();
            } catch (IOException ie) {
                Log.d(logTag, "IO Exception: " + ie.getMessage());
                ie.printStackTrace();
            } finally {
                if (null != buffer) {
                    buffer.clear();
                }
                if (null != image) {
                    image.close();
                    Log.d(logTag, "end saving image");
                }
            }
        }
    };

    /**
     * Closes the device once the single capture completes, which also brings onClosed. The JPEG
     * still reaches imageAvailableListener separately through the reader.
     */
    final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            cameraDevice.close();
            Log.d(logTag, "Finish capturing");
            Toast.makeText(activity, "撮影されました", Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Issues exactly one still capture when the picture session is ready, and a failed
     * configuration is ignored.
     */
    CameraCaptureSession.StateCallback pictureSessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                session.capture(pictureRequestBuilder.build(), captureCallback,
                        pictureHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }
    };

}
