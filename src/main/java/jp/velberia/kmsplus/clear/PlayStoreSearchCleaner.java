/*
 * Clears recent-search suggestion history for the com.android.vending package when that package is
 * installed. clearSuggestionProviders tries two provider authorities, each in its own try block,
 * so a failure on the first still lets the second run. Failures are only logged.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

class PlayStoreSearchCleaner {

    private Context context;

    public PlayStoreSearchCleaner(Context context) {
        this.context = context;
    }

    // check if com.android.vending package is present
    private boolean isVendingInstalled() {
        boolean r = false;
        // Only NameNotFoundException is caught and turns into false; any other exception
        // propagates to clearPlayStoreHistory's caller.
        try {

           PackageManager packageManager = context.getPackageManager();
           int sdkVersion = Build.VERSION.SDK_INT;
           ApplicationInfo  packInfo = packageManager.getApplicationInfo("com.android.vending", PackageManager.GET_UNINSTALLED_PACKAGES);
           if (packInfo != null) {
                r = true;
            }


        } catch (PackageManager.NameNotFoundException e) {
        }
        return r;
    }

    private void clearSuggestionProviders()
    {
        try {
            SearchRecentSuggestions suggestions =
                new SearchRecentSuggestions(context ,
               "com.google.android.finsky.RecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.clearHistory();

        }catch (Exception e) {
            Log.i("tqtest", "provider2");
        }

        try {
            SearchRecentSuggestions suggestions =
                new SearchRecentSuggestions(context,
                "com.android.vending.SuggestionsProvider" , SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.clearHistory();
        }catch (Exception e2) {
            Log.i("tqtest", "provider1");
        }
    }

    /**
     * Does nothing when the package is absent; otherwise both authorities are tried in turn.
     */
    public void clearPlayStoreHistory() {
        if (isVendingInstalled()) {
            clearSuggestionProviders();
        }
    }
}
