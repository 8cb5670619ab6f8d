/*
 * Mutable record of one scanned app or APK file, with its verdict in result.
 */
package jp.velberia.kmsplus.anti;

import android.graphics.drawable.Drawable;

public class ScanEntry {
    public boolean installed;
    public String appName;
    public String packageName;
    public String filePath;
    public Drawable icon;
    public ScanResult    result;
};
