package jp.velberia.kmsplus.qr_code.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;

import b3.ScanResult;

/**
 * Decodes one preview frame off the main thread. In portrait the luminance is turned upright
 * first, so codes are found as the user holds them.
 */
public class DecodeTask extends AsyncTask<Void, Void, ScanResult> {

    public interface Callback {
        ScanResult decodeFrame(byte[] imageData, int width, int height, byte[] previewData, boolean isVertical);

        ScanResult parseBitmap(Bitmap bitmap);

        void onPostParseData(ScanResult result);
    }

    private final byte[] data;
    private final boolean isPortrait;
    private final int width;
    private final int height;
    private Callback callback;

    public DecodeTask(Camera camera, byte[] data, boolean isPortrait, Callback callback) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        this.width = size.width;
        this.height = size.height;
        this.data = data;
        this.isPortrait = isPortrait;
        this.callback = callback;
    }

    public void cancelDecode() {
        cancel(true);
        callback = null;
    }

    @Override
    protected ScanResult doInBackground(Void... params) {
        Callback cb = callback;
        if (cb == null) {
            return null;
        }
        if (!isPortrait) {
            return cb.decodeFrame(data, width, height, data, false);
        }
        // Turns the Y plane 90 degrees clockwise: a width x height frame becomes height x width.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return cb.decodeFrame(rotated, height, width, data, true);
    }

    @Override
    protected void onPostExecute(ScanResult result) {
        if (callback != null) {
            callback.onPostParseData(result);
        }
    }
}
