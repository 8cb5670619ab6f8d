package a3;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * State shared by the scanner: the zxing decode hints and the crop of the last decoded code.
 */
public class ScanState {
    public static Bitmap lastCropBitmap;

    public static final Map<DecodeHintType, Object> decodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    static {
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        decodeHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }
}
