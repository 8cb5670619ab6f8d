package jp.velberia.kmsplus.block;

import android.view.View;

/**
 * One page of the block screen. loadData reads off the UI thread and hands the result back,
 * through the screen's handler, to updateData.
 */
public interface TabPage {
	View getView3();

	void updateData(Object data);

	void loadData();
}
