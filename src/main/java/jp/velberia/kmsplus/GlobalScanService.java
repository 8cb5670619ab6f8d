/*
 * Runs as an accessibility service that reacts to two kinds of event. For clicks and text edits in
 * the browser package, it unwraps the event text and sends it for a phishing check if it parses as
 * a URL. For window changes, it adds the package name to a shared static list. checkPhishing
 * builds a signed query from the URL and passes it to PhishCheckClient.request together with
 * messageHandler, so the verdict arrives later as a Message. messageHandler shows a warning dialog
 * when the response is judged unsafe. The package list is cleared whenever the system interrupts
 * the service, and both of its mutators lock on the class object.
 */
package jp.velberia.kmsplus;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.ikingsoftjp.mguardprooem12.R;

import e3.PhishCheckClient;

import h2.AppNavigator;
import common.InstallInfo;

import jp.velberia.kmsplus.safeBrowser.SafeBrowserHelper;

import u2.WarningDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GlobalScanService extends AccessibilityService {

    /**
     * Package names seen in window events, kept free of duplicates by addScannedPackage; both
     * mutators lock on GlobalScanService.class.
     */
    public static final ArrayList<String> scannedPackages = new ArrayList<>();
    public static long lastScanTime = 0L;

    /**
     * Clear scanned packages
     */
    public static void clearScannedPackages() {
        synchronized (GlobalScanService.class) {
            scannedPackages.clear();
        }
    }

    /**
     * Add a package to scannedPackages
     * @param packageName package to add
     */
    public static void addScannedPackage(String packageName) {
        synchronized (GlobalScanService.class) {
            // The contains check and the add run under the same lock, so two events for one
            // package cannot both insert it; contains is a linear scan of the list.
            if (!scannedPackages.contains(packageName)) {
                scannedPackages.add(packageName);
            }
        }
    }

    @Override
    public void onInterrupt() {
        // The system calls onInterrupt when it interrupts feedback, and the collected package list
        // starts over at that point.
        clearScannedPackages();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d("globalScanService", "package:" + event.toString());
        switch (event.getEventType()) {
            // Check the URL shown in Chrome for phishing
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                if (InstallInfo.getInstance(getBaseContext()).isPhishingCheckEnabled()) {
                    if (event.getPackageName().equals("com.android.chrome")) {
                        // getText returns a List, and its toString wraps the items in brackets, so
                        // a single item abc becomes [abc]; the two checks below strip those
                        // brackets. With several items the separating commas and spaces stay in
                        // the string that isUrl sees.
                        String webURL = event.getText().toString();
                        if (webURL.startsWith("["))
                            webURL = webURL.substring(1);
                        if (webURL.endsWith("]"))
                            webURL = webURL.substring(0, webURL.length() - 1);
                        if (AppNavigator.isUrl(webURL)) {
                            checkPhishing(webURL);
                        }
                    }
                }
                break;
            // Remember packages whose windows changed
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                String pack;
                // Events can carry no package name, so only events that have one are recorded.
                if (event.getPackageName() != null) {
                    pack = event.getPackageName().toString();
                    addScannedPackage(pack);
                }
                break;
        }
    }

    /**
     * Asks server to perform a phishing check
     * @param url URL to check phishing
     */
    public void checkPhishing(final String url) {
        Log.d("globalScanService", "Start phishing check");
        // The URL is encoded in three layers: URL-safe Base64 of its bytes, then
        // SafeBrowserHelper.encodeUrl, then UTF-8 percent-encoding, which gives the q parameter.
        String strContextIntoBase64 = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE);
        String headStr = SafeBrowserHelper.encodeUrl(strContextIntoBase64);

        String context = "";
        try {
            context = URLEncoder.encode(headStr, "UTF-8");
            String tm = PhishCheckClient.getTimestamp();
            // The signed text is the request path with appkey, q and timestamp in that order,
            // followed by signKey; the same context and tm are passed to request so they match
            // what was signed.
            String signMsg = "/warty/phish?appkey=" + AppNavigator.appKey + "&q=" + context + "&" + "timestamp=" + tm;
            String milToneSign = PhishCheckClient.sign(signMsg + AppNavigator.signKey);
            // The result is delivered to messageHandler rather than returned, and the original url
            // is passed along with the encoded query.
            PhishCheckClient.request(
                    AppNavigator.apiServer,
                    AppNavigator.appKey,
                    context,
                    tm,
                    milToneSign,
                    url,
                    messageHandler
            );

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, no request would be sent.
            Log.d("globalScanService", "URL Exception: " + e.getMessage());
        }
    }

    /**
     * Receives the check result: what 1 carries the server response in obj, what 2 marks a failed
     * request, and other codes are ignored. It is created while the service is constructed, so
     * handleMessage runs on that thread's looper.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String data = msg.obj.toString();
            switch (msg.what) {
                case (1):
                    Log.d("globalScanService", "received json data: " + PhishCheckClient.parseResponse(data));
                    // The response is parsed twice, once for the log line and once for isSafe,
                    // which also receives the raw text; the dialog appears only when isSafe
                    // returns false.
                    if (!PhishCheckClient.isSafe(PhishCheckClient.parseResponse(data), msg.obj.toString())) {
                        Log.d("globalScanService", "url is dangerous!");
                        WarningDialog referralAlertDialog = new WarningDialog(GlobalScanService.this.getBaseContext());
                        referralAlertDialog.show(getString(R.string.browser_phishing_check));
                    } else {
                        Log.d("globalScanService", "url is ok!");
                    }
                    break;
                case (2):
                    Log.d("globalScanService", "url went wrong");
                    break;
            }
        }
    };

}
