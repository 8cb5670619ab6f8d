package e3;

import android.os.Handler;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import h2.AppNavigator;
import jp.velberia.kmsplus.safeBrowser.SafeBrowserHelper;

/**
 * Client of the phishing check server: GET {server}/warty/phish?appkey=&q=&timestamp=&sign=, where
 * q is the checked URL in Base64 and sign the MD5 of the path and query with the sign key. The
 * server answers {"url": ..., "is_fish": "0" | "1" | "2"}; 1 and 2 are phishing.
 */
public class PhishCheckClient {

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** Lower-case hex MD5 of text. */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the signed request and returns the server's answer. */
    public static String query(String server, String appKey, String q, String timestamp, String sign)
            throws IOException {
        URL url = new URL(server + "/warty/phish?appkey=" + appKey + "&q=" + q + "&timestamp=" + timestamp
                + "&sign=" + sign);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("phishing check answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Checks url at the configured server, building q and sign as GlobalScanService does. */
    public static String queryUrl(String url) throws IOException {
        String q = URLEncoder.encode(SafeBrowserHelper.encodeUrl(
                Base64.encodeToString(url.getBytes(), Base64.URL_SAFE)), "UTF-8");
        String tm = getTimestamp();
        String signed = sign("/warty/phish?appkey=" + AppNavigator.appKey + "&q=" + q + "&timestamp=" + tm
                + AppNavigator.signKey);
        return query(AppNavigator.apiServer, AppNavigator.appKey, q, tm, signed);
    }

    /**
     * Runs the request on its own thread. handler gets what 1 with the answer, or what 2 with the
     * URL when the server can't be reached or refuses.
     */
    public static void request(final String server, final String appKey, final String q, final String timestamp,
                               final String sign, final String url, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, query(server, appKey, q, timestamp, sign)).sendToTarget();
                } catch (IOException e) {
                    handler.obtainMessage(2, url).sendToTarget();
                }
            }
        }.start();
    }

    /** The verdict ("is_fish") of an answer, "" if it has none. */
    public static String parseResponse(String data) {
        try {
            return new JSONObject(data).optString("is_fish");
        } catch (JSONException e) {
            return "";
        }
    }

    /** Safe unless the verdict read from the answer data is 1 or 2. */
    public static boolean isSafe(String verdict, String data) {
        return !"1".equals(verdict) && !"2".equals(verdict);
    }
}
