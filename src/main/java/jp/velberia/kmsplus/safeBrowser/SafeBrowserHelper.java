package jp.velberia.kmsplus.safeBrowser;

/**
 * Helpers of the safe browser's URL check.
 */
public class SafeBrowserHelper {

    /**
     * The Base64 form of a URL as a query value: without the line breaks and "=" padding that
     * Base64 adds.
     */
    public static String encodeUrl(String base64) {
        return base64.replaceAll("[\\s=]", "");
    }
}
