/*
 * Declares two UI hooks: one shows a Toast for a context, the other handles an Activity with named
 * parameters.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

interface ScanUiCallback {

	void showToast(Context context, Toast dialog);

	void onActivity(Activity activity, HashMap<String,Object> params);
}
