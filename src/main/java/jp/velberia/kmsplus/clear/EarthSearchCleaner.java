/*
 * Clears recent search suggestions for the com.google.earth package, but only when the package is
 * installed and its suggestion provider reports a non-empty MIME type. It first tries
 * SearchRecentSuggestions.clearHistory for that authority. If that throws, it deletes every row at
 * the suggestions URI through the content resolver, and any failure there is logged, not thrown.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

public class EarthSearchCleaner {

    private Context context;

    public EarthSearchCleaner(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when getApplicationInfo finds the package and getType on the suggestions
     * URI returns a non-empty string. Any exception, including NameNotFoundException, leaves the
     * result false.
     */
    private boolean isGoogleEarthInstalled() {
        boolean s = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            int sdkVersion = Build.VERSION.SDK_INT;
            ApplicationInfo packInfo = packageManager.getApplicationInfo("com.google.earth", PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packInfo != null) {
                Uri searchhistory = Uri.parse("content://com.google.earth.SearchSuggestion/suggestions");
                String type = context.getContentResolver().getType(searchhistory);
                if (type != null) {
                    type.trim();
                    if (type.length() > 0) {
                        s = true;
                    }
                }
            }
        } catch (Exception e) {}

        return s;
    }

    public void clearSearchHistory() {
        if (isGoogleEarthInstalled()) {
            try {
                android.provider.SearchRecentSuggestions suggestions =
                    new android.provider.SearchRecentSuggestions(context,
                         "com.google.earth.SearchSuggestion", android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.clearHistory();
            }catch (Exception e2) {
                Log.i("tqtest", e2.toString());
                try {
                    // Null selection and arguments ask the provider to delete all suggestion rows.
                    Uri searchhistory = Uri.parse("content://com.google.earth.SearchSuggestion/suggestions");
                    context.getContentResolver().delete(searchhistory,null,null);
                } catch (Exception e22) {
                     Log.i("tqtest", e22.toString());
                }
            }
        }
    }
}
