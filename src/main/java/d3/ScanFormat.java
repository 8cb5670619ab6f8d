package d3;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Barcode formats with their ZBar symbology codes.
 */
public enum ScanFormat {
    EAN_8(8),
    UPC_A(12),
    EAN_13(13),
    CODE_39(39),
    PDF417(57),
    QR_CODE(64),
    CODE_128(128);

    public static final Collection<ScanFormat> ONE_DIMENSION_FORMATS = Arrays.asList(EAN_8, UPC_A, EAN_13, CODE_39, CODE_128);
    public static final Collection<ScanFormat> TWO_DIMENSION_FORMATS = Arrays.asList(PDF417, QR_CODE);
    public static final Collection<ScanFormat> HIGH_FREQUENCY_FORMATS = Arrays.asList(QR_CODE, EAN_13, UPC_A, CODE_128);
    public static final Collection<ScanFormat> ALL_FORMATS = EnumSet.allOf(ScanFormat.class);

    private final int code;

    ScanFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
