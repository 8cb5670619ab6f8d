package b3;

/**
 * A decoded code: its text and whether it is a one-dimensional barcode.
 */
public class ScanResult {
    public String text;
    private boolean oneDimensional;

    public void setOneDimensional(boolean oneDimensional) {
        this.oneDimensional = oneDimensional;
    }
}
