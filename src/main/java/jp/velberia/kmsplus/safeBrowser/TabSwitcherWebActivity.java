package jp.velberia.kmsplus.safeBrowser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import data.BookmarkDatabase;

import h2.HomepageUtil;

/**
 * The safe browser: a WebView on the URL it is started with (a bookmark), else on the home page.
 */
public class TabSwitcherWebActivity extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(BookmarkDatabase.EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            url = HomepageUtil.getHomepage(getBaseContext());
        }
        webView.loadUrl(url);
    }

}
