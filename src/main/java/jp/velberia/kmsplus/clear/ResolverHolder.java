/*
 * Holds a Context; loadResolver fetches its ContentResolver and discards it.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;

class ResolverHolder {
	Context context;

	public ResolverHolder(Context context) {
		this.context = context;
	}

	public void loadResolver() {
		context.getContentResolver();
	}
}
