/*
 * Contract shared by the app manager pages: start a scan, report whether the page is idle, and
 * handle activity results.
 */
package jp.velberia.kmsplus.appManager;

import android.content.Intent;

public abstract class BasePage {
	public abstract void startScan();
	public abstract boolean isIdle();
	public abstract void handleActivityResult(int nRequestCode, int nResultCode, Intent Data);
}
