package common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Other-version helpers.
 */
public class CommonUtils {
    // ---- browser ----

    /** The URL blocker's alarm hours are kept as bits: the hour is the bit's position. */
    public static int bitToHour(int bit) {
        return Integer.numberOfTrailingZeros(bit);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

    // ---- push ----

}
