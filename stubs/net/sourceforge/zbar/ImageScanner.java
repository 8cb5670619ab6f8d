// Stand-in for ZBar's ImageScanner (net.sourceforge.zbar, not served; native library). The app
// only configures it and decodes with zxing, so it just keeps the settings given to it.
package net.sourceforge.zbar;

import java.util.HashMap;
import java.util.Map;

public class ImageScanner {

    private final Map<String, Integer> config = new HashMap<String, Integer>();

    public void setConfig(int symbology, int config, int value) {
        this.config.put(symbology + ":" + config, value);
    }
}
