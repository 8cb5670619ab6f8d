/*
 * Watches one browser history provider and checks newly visited URLs against a URL query service.
 * On each change it reads the first projected column of the last row. If that URL differs from the
 * last one seen, it starts a HistoryCheckThread that calls UrlQueryClient.queryUrls. When the
 * reply's first entry has is_fish "1" or "2", the host and time go into PreferenceStore and a
 * Message carrying the URL is sent to handler. watchedUri, projection, handler and context are
 * package fields the constructor does not set, so they must be assigned before the observer is
 * registered.
 */
package jp.velberia.kmsplus.request;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserHistoryObserver extends ContentObserver {
	/**
	 * Static, so it is shared by all observers: a URL seen through any watched provider is not
	 * checked again until a different one appears.
	 */
	private static String lastUrl = "";
	private long lastChangeTime;
	UrlQueryClient cloudClient;

	Uri watchedUri;
	String[] projection;

	// the index of the observed uri in this list is sent as Message.what
	public static List<Uri> watchedUris = Arrays.asList(new Uri[] {
			BrowserUris.chromeHistoryUri,
			BrowserUris.sbrowserHistoryUri,
			BrowserUris.htcHistoryUri,
			BrowserUris.asusHistoryUri
	});

	public static List<String> browserPackages = Arrays.asList("com.android.browser",
			"com.android.chrome","com.sec.android.app.sbrowser", "com.htc.sense.browser","com.asus.browser");
	
	Handler handler;

	Context context;

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		try {
			long n;
			n = System.currentTimeMillis();
			   Log.i("tqest", "n:"+n);
			// ignore bursts of change notifications
			if ((n - lastChangeTime) < 250) {
				return;
			}
			// Only accepted changes move this time, so the 250 ms window counts from the last
			// processed change. Example: changes at 0, 100 and 300 ms; the one at 100 ms is
			// dropped.
			lastChangeTime = n;
			   Log.i("tqest", "pass");

			// Empty selection and sort order; moveToLast takes the final row in provider order,
			// and an empty result makes getString throw, which is caught below.
			Cursor c = context.getContentResolver().query(watchedUri,
					projection, "",
					null, "");
			c.moveToLast();
			String urlStr = c.getString(c.getColumnIndex(projection[0]));
			c.close();

			if (!urlStr.equals(lastUrl)) {
				lastUrl = urlStr;
				new HistoryCheckThread(urlStr).start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes a null Handler, so ContentObserver delivers onChange on a binder thread rather than
	 * the main thread.
	 */
	protected BrowserHistoryObserver() {
		super(null);
	}

	class HistoryCheckThread extends Thread {
		String url;

		HistoryCheckThread(String urlStr) {
			url = urlStr;
		}

		@Override
		public void run() {
			super.run();
			try {
				PreferenceStore store = PreferenceStore.getInstance(context);
				String lastUrl = store.getLastPhingUrl();
				// Skips the query when this URL's host equals the last flagged host and that flag
				// is less than 60 000 ms old.
				if (AppUtils.getHost2(url).equals(lastUrl)
						&& (System.currentTimeMillis() - store.getLastPhingUrlTime() < 1000 * 60)) {
					// same host was already reported within the last minute
				} else {
					// The client is created on the first query that is needed and reused after
					// that.
					if (cloudClient == null)
						cloudClient = new UrlQueryClient(context);
					ArrayList<String> us = new ArrayList();
					us.add(url);
					JSONArray returnSum = cloudClient.queryUrls(us);
					if (returnSum != null && returnSum.length() > 0) {
						JSONObject obj = (JSONObject) returnSum.get(0);
						String is_fish = obj.getString("is_fish");
						if (is_fish.equals("2") || is_fish.equals("1")) {
							store.setLastPhingUrl(AppUtils.getHost2(url));
							store.setLastPhingUrlTime(System.currentTimeMillis());

							Message msg = handler.obtainMessage();
							msg.obj = url;
							// what is watchedUri's position in watchedUris, or -1 if it is not one
							// of the four listed there.
							msg.what = watchedUris.indexOf(watchedUri);
							handler.sendMessage(msg);
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
