package jp.velberia.kmsplus.clear;

import android.webkit.MimeTypeMap;

/**
 * MIME types by file extension, from the system's MimeTypeMap.
 */
public class MimeRegistry {
	private static final MimeRegistry instance = new MimeRegistry();

	public static MimeRegistry getInstance() {
		return instance;
	}

	/**
	 * null when the extension is unknown.
	 */
	public String getMimeType(String ext) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}
}
