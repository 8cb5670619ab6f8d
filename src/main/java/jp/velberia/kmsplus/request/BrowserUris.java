/*
 * Holds fixed browser-related constants: Chrome main activity names, lists of browser package
 * names, and content URIs for the bookmark, history and search providers of several browsers.
 * BrowserHistoryObserver takes its watched history URIs from these fields.
 * getDefaultBrowserPackage returns the stored default package name.
 */
package jp.velberia.kmsplus.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowserUris {
    public static String chromeMainActivity = "com.android.chrome.Main";
    public static String googleChromeMainActivity = "com.google.android.apps.chrome.Main";
    private static String defaultBrowserPackage = "com.android.browser";
    private static Uri defaultUri = BrowserUris.defaultBrowserUri;
    private static Uri defaultBrowserUri;
    private static String cachedValue = "0";
    private static boolean initialized;
    /**
     * Known browser package names; a separate, shorter list of packages to watch lives in
     * BrowserHistoryObserver.
     */
    private static final String[] browserPackages = new String[]{
            "com.android.chrome", "com.android.browser",
            "com.sec.android.app.sbrowser",
            "com.google.android.browser",
            "com.htc.sense.browser", "com.asus.browser"};
    private static List<String> packageCache = new ArrayList<>();

    public static final Uri bookmarksUri = Uri
            .parse("content://com.android.chrome.browser/bookmarks");

    public static final Uri chromeHistoryUri = Uri
            .parse("content://com.android.chrome.browser/history");

    public static final Uri miuiHistoryUri = Uri
            .parse("content://com.miui.browser/history");

    public static final Uri sbrowserHistoryUri = Uri
            .parse("content://com.sec.android.app.sbrowser.browser/history");

    public static final Uri htcHistoryUri = Uri
            .parse("content://com.htc.sense.browser/history");

    public static final Uri asusHistoryUri = Uri
            .parse("content://com.asus.browser/history");

    private static final Uri sbrowserSearchesUri = Uri
            .parse("content://com.sec.android.app.sbrowser.browser/searches");

    /**
     * Static initializers run in textual order, so defaultBrowserPackage, declared above, is
     * already set here, and the array ends with "com.android.browser".
     */
    private static final String[] searchPackages = new String[]{"com.android.chrome", "com.ksmobile.cb", getDefaultBrowserPackage()};
    private static final List<String> searchPackageList = Arrays.asList(searchPackages);


    private static Uri pendingUri;

    public static String getDefaultBrowserPackage() {
        return defaultBrowserPackage;
    }

}
