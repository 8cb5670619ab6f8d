/*
 * Empties the clipboard by setting a plain-text clip with empty label and text as the primary
 * clip, reaching the clipboard service through the stored context.
 */
package jp.velberia.kmsplus.clear;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

class ClipboardCleaner {
	Context context;

	public ClipboardCleaner(Context context) {
		this.context = context;
	}

	// replaces the primary clip with empty text
	public void clearClipboard() {

			android.content.ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = ClipData.newPlainText("", "");
			cmb.setPrimaryClip(cd);

	}
}
