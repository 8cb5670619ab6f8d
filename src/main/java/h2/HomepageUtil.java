package h2;

import android.content.Context;

import e3.UrlConstants;

/**
 * The safe browser's home page, kept in the app's preference file.
 */
public class HomepageUtil {

    public static String getHomepage(Context context) {
        return context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE)
                .getString("browser_homepage", UrlConstants.STARTHOME_URL);
    }

    public static void setHomepage(Context context, String url) {
        context.getSharedPreferences("phone_safe", Context.MODE_PRIVATE).edit()
                .putString("browser_homepage", url).commit();
    }
}
