/*
 * Abstract list row: subclasses supply its View and a recycle hook.
 */
package jp.velberia.kmsplus;

import android.view.View;

public abstract class ListItem {

	/* view */
	public abstract View getView();

	/* recycle */	
	public abstract void recycle();
	
}
