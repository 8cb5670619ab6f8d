/*
 * Lays a camera preview and a viewfinder overlay over each other, pulls camera preview frames one
 * at a time, decodes each with ZXing on a background DecodeTask and passes any hit to a
 * ScanResultListener. Control runs openDefaultCamera → openCamera → showViewfinder → startScanning
 * → requestPreviewFrame, which arms a one-shot callback; onPreviewFrame then starts a DecodeTask,
 * and onPostParseData either re-arms for the next frame on a null result or reports the result.
 * The previewing flag gates every step of this loop, and stopScanning clears it to break the loop.
 * hasDecoded and the shared ScanState.lastCropBitmap keep at most one cropped code image per
 * scanning session.
 */
package jp.velberia.kmsplus.qr_code.camera;

import a3.ScanResultListener;
import a3.ScanState;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import b3.ScanResult;

import c3.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.ikingsoftjp.mguardprooem12.R;

import d3.ScanFormat;
import d3.ScanMode;

import h2.AppNavigator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.ImageScanner;

public class QRCodeView  extends RelativeLayout implements CameraPreview.PreviewListener, Camera.PreviewCallback, DecodeTask.Callback {

    public int cameraId = 0;
    public Camera camera;
    public CameraPreview preview;
    public ViewfinderView viewfinder;
    public ImageScanner imageScanner;
    public MultiFormatReader reader;
    public boolean previewing = false;
    public DecodeTask decodeTask;
    public ScanMode scanMode = ScanMode.HIGH_FREQUENCY;
    public boolean hasDecoded = false;

    public ScanResultListener scanResultListener;

    @Override
    public void onPreviewReady() {
        requestPreviewFrame();
    }

    @Override
    public ScanResult decodeFrame(byte[] imageData, int width, int height, byte[] previewData, boolean isVertical) {
        // The viewfinder's framing rect for this frame size limits decoding to that area of the Y
        // plane.
        Rect rect = viewfinder.getFramingRect(width, height);
        Result rawResult = null;
        try {
            // The final false leaves the luminance image unflipped horizontally.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(imageData, width, height,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            try {
                // First pass with the global histogram binarizer; its not-found exception is
                // swallowed so the hybrid pass can still run.
                rawResult = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (Exception e) {
            }
            if (rawResult == null) {
                // Second pass only if the first found nothing; a failure here throws into the
                // outer catch and leaves rawResult null.
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                if (rawResult != null) {
                    Log.d("QRCodeView", "HybridBinarizer works");
                }
            }
        } catch (Exception e) {
        } finally {
            // Reset runs after success and failure alike, so reader state from this frame never
            // carries into the next decodeWithState call.
            reader.reset();
        }

        if (rawResult == null) {
            return null;
        }

        String bookURL = rawResult.getText();
        // A decode that yields empty text counts as no result, and the loop asks for another
        // frame.
        if (TextUtils.isEmpty(bookURL)) {
            return null;
        }
        Log.d("QRCodeView", "Format is " + rawResult.getBarcodeFormat().name());

        ScanResult result = new ScanResult();
        result.text = bookURL;
        // Every format other than QR_CODE is flagged one-dimensional.
        result.setOneDimensional(rawResult.getBarcodeFormat() != BarcodeFormat.QR_CODE);

        // in portrait the preview frame is rotated, so width and height are swapped
        int imageWidth = isVertical ? height : width;
        // Example: in portrait with width 1080 and height 1920, the NV21 image is built as
        // 1920x1080.
        int imageHeight = isVertical ? width : height;

        try {
            // YuvImage offers no direct Bitmap, so the frame goes through JPEG at quality 90 and
            // is decoded back into a Bitmap.
            YuvImage yuvimage = new YuvImage(previewData, ImageFormat.NV21, imageWidth, imageHeight, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 90, baos);
            byte[] jdata = baos.toByteArray();
            Bitmap src = BitmapFactory.decodeByteArray(jdata, 0, baos.size());
            baos.close();

            // The ZXing result points are copied into PointF so they can be passed to
            // AppNavigator.getBoundingRect below.
            ResultPoint[] points = rawResult.getResultPoints();
            PointF[] points1 = new PointF[points.length];
            for (int i = 0, l = points1.length; i != l; i++) {
                points1[i] = new PointF(points[i].getX(), points[i].getY());
            }

            if (isVertical) {
                Matrix matrix = new Matrix();
                // Rotating 90 degrees about the centre with createBitmap swaps the bitmap's sides,
                // so a 1920x1080 source becomes 1080x1920; the unrotated source is recycled at
                // once to free its memory.
                matrix.setRotate(90.0f, src.getWidth() / 2.0f, src.getHeight() / 2.0f);
                Bitmap rotateBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                src.recycle();
                src = rotateBmp;
            }

            // keep the first cropped image until resetDecodeState() is called
            if (ScanState.lastCropBitmap != null) {
                // Once this session has cropped an image, later frames drop their bitmap and
                // return null, so onPostParseData re-arms instead of reporting, until
                // resetDecodeState or openDefaultCamera clears hasDecoded.
                if (hasDecoded) {
                    src.recycle();
                    return null;
                } else {
                    // A crop left from an earlier session is recycled before it is replaced.
                    ScanState.lastCropBitmap.recycle();
                }
            }

            // crop the area around the detected code points
            Rect rect1 = AppNavigator.getBoundingRect(points1);
            // The crop is stored in the static ScanState field, where code outside this view can
            // read it; src is recycled afterwards because only the crop is kept.
            ScanState.lastCropBitmap = Bitmap.createBitmap(src, rect1.left, rect1.top, rect1.width(), rect1.height(), null, false);
            hasDecoded = true;
            src.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void resetDecodeState() {
        hasDecoded = false;
    }

    /**
     * Returns the index of the first camera whose facing matches, or -1 if none does; with cameras
     * [back, front] and facing FRONT it returns 1.
     */
    public final int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i != cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps scanMode to the ZBar formats to enable, and any mode not listed falls to ALL_FORMATS.
     * Only initScanner reads this, and the constructor calls initScanner, so the initial
     * HIGH_FREQUENCY applies unless initScanner runs again.
     */
    private Collection<ScanFormat> getFormats() {
        switch (scanMode) {
            case ONLY_CODE_128:
                return Collections.singletonList(ScanFormat.CODE_128);
            case ONLY_QR_CODE:
                return Collections.singletonList(ScanFormat.QR_CODE);
            case ONLY_EAN_13:
                return Collections.singletonList(ScanFormat.EAN_13);
            case HIGH_FREQUENCY:
                return ScanFormat.HIGH_FREQUENCY_FORMATS;
            case ONE_DIMENSION:
                return ScanFormat.ONE_DIMENSION_FORMATS;
            case TWO_DIMENSION:
                return ScanFormat.TWO_DIMENSION_FORMATS;
            default:
                return ScanFormat.ALL_FORMATS;
        }
    }

    public final void initScanner() {
        setBackgroundColor(getContext().getResources().getColor(R.color.white));
        preview = new CameraPreview(getContext());
        preview.setIPreview(this);
        viewfinder = new ViewfinderView(getContext());
        // The preview is added first so the viewfinder draws on top of it.
        addView(preview);
        addView(viewfinder);

        // addView has already assigned default layout params, so getLayoutParams is non-null here.
        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        preview.setLayoutParams(layoutParams);

        layoutParams = viewfinder.getLayoutParams();
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        viewfinder.setLayoutParams(layoutParams);

        reader = new MultiFormatReader();
        // The ZXing reader takes its hints from the shared ScanState.decodeHints.
        reader.setHints(ScanState.decodeHints);

        imageScanner = new ImageScanner();
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);
        // In ZBar, symbol 0 applies a setting to every symbology, so everything is disabled first
        // and only the getFormats entries are enabled again.
        imageScanner.setConfig(0, Config.ENABLE, 0);
        for (ScanFormat format : getFormats()) {
            imageScanner.setConfig(format.getCode(), Config.ENABLE, 1);
        }
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScanner();
    }

    public void openDefaultCamera() {
        // A new camera session starts with no crop taken.
        hasDecoded = false;

        // Nothing happens while a camera is already held; releaseCamera must clear it first.
        if (camera == null && Camera.getNumberOfCameras() != 0) {
            // this.cameraId holds the facing wanted (back by default), not a camera index.
            int cameraId = findCameraId(this.cameraId);
            if (cameraId != -1) {
                openCamera(cameraId);
                return;
            }

            // Fallback to the opposite facing: with the back camera wanted on a front-only device,
            // the first search returns -1 and the front search returns 0.
            if (this.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else if (this.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            }

            if (cameraId != -1) {
                openCamera(cameraId);
            }
        }
    }

    /**
     * Order matters: scanning and the frame callback stop first, then the preview stops and lets
     * go of the camera, and only then is the camera released and nulled so openDefaultCamera can
     * reopen it.
     */
    public void releaseCamera() {
        if (camera != null) {
            stopAndHideViewfinder();
            preview.stopPreview();
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * A one-shot callback delivers a single frame, so this must be called again after each frame;
     * until the surface is ready it does nothing, and onPreviewReady calls it again once it is.
     */
    public void requestPreviewFrame() {
        if (!previewing) {
            return;
        }

        if (preview.isSurfaceReady()) {
            try {
                camera.setOneShotPreviewCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ScanResult parseBitmap(Bitmap bitmap) {
        return null;
    }

    @Override
    public void onPostParseData(ScanResult result) {
        // Results that arrive after stopScanning are dropped.
        if (!previewing) {
            return;
        }

        // A null result keeps the loop going; a real result is reported and the loop is not
        // re-armed, so scanning pauses until startScanning runs again.
        if (result == null) {
            requestPreviewFrame();
        } else {
            Log.d("QRCodeView", "#onPostParseData: Scan result is " + result.text);
            if (scanResultListener != null) {
                scanResultListener.onScanSuccess(result);
            }
        }
    }

    /**
     * Camera.open throws a RuntimeException when the camera cannot be opened, for example when it
     * is in use; that is reported through onScanFailure and camera stays null.
     */
    public final void openCamera(int cameraId) {
        try {
            camera = Camera.open(cameraId);
            preview.setCamera(camera);
            showViewfinder();
        } catch (Exception e) {
            e.printStackTrace();
            if (scanResultListener != null) {
                scanResultListener.onScanFailure();
            }
        }
    }

    /**
     * 显示 扫描窗口
     */
    public final void showViewfinder() {
        // startScanning sets previewing before the first frame is requested.
        startScanning();
        viewfinder.setVisibility(View.VISIBLE);
    }

    public void stopScanning() {
        // Clearing previewing first makes any onPreviewFrame or onPostParseData still in flight
        // return early.
        previewing = false;
        if (decodeTask != null) {
            decodeTask.cancelDecode();
            decodeTask = null;
        }

        if (camera != null) {
            try {
                camera.setOneShotPreviewCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏 扫描窗口
     */
    public final void stopAndHideViewfinder() {
        stopScanning();
        viewfinder.setVisibility(View.GONE);
    }

    public final void startScanning() {
        previewing = true;
        requestPreviewFrame();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!previewing) {
            return;
        }

        // A new task starts only if none exists or the last one has finished; frames that arrive
        // while a task is pending or running are dropped.
        if (decodeTask == null || decodeTask.getStatus() != AsyncTask.Status.PENDING
                && decodeTask.getStatus() != AsyncTask.Status.RUNNING) {

            // The portrait flag is read per frame so DecodeTask learns whether the frame needs
            // rotating.
            decodeTask = new DecodeTask(camera, data, AppNavigator.isPortrait(getContext()), this);
            decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 设置扫描结果接口
     */
    public void setScanResultInterface(ScanResultListener scanResultInterface) {
        scanResultListener = scanResultInterface;
    }
}
