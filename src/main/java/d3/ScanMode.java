package d3;

/**
 * Which group of formats the scanner looks for.
 */
public enum ScanMode {
    ONLY_CODE_128,
    ONLY_QR_CODE,
    ONLY_EAN_13,
    HIGH_FREQUENCY,
    ONE_DIMENSION,
    TWO_DIMENSION,
    ALL
}
