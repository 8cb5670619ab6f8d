package jp.velberia.kmsplus.core;

import android.content.Context;

/**
 * One handler of ContentChangeDispatcher, called on every change of the watched content.
 */
public abstract class BaseObserver {
	public abstract void handleChange(Context context);
}
