/*
 * Path helpers for opening files. extensionOf takes the text after the last dot of the last path
 * segment; mimeTypeOf maps that extension through MimeRegistry; hasActivityFor tells whether any
 * activity can handle an intent.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class FileUtils {
	/**
	 * path must be non-null. The fallback is the any-type wildcard when the registry has no
	 * type for the extension.
	 */
	public static String mimeTypeOf(String path) {
		// Lowercased so the registry sees, for example, "png" for "IMG.PNG".
		String ext = extensionOf(path.toLowerCase());

		String mimeType = MimeRegistry.getInstance().getMimeType(ext);

		if (mimeType == null) {
			mimeType = "*/*";
		}

		return mimeType;
	}

	public static boolean hasActivityFor(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity resolves with the default category.
		return resolveInfo.size() > 0;
	}

	public static String extensionOf(String path) {
		String ext;

		int sepPos = path.lastIndexOf("/");

		int dotPos = path.lastIndexOf(".");

		// The dot must follow the last slash and must not be the final character. For example,
		// "/a.b/c" gives "" because the dot at 2 precedes the slash at 4, and "/x/y.PNG" gives
		// "PNG".
		if (dotPos >= sepPos && dotPos < path.length() - 1) {
			ext = path.substring(dotPos + 1, path.length());
		}
		else ext = "";

		return ext;
	}
}
