package jp.velberia.kmsplus.anti;

import android.app.Activity;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.DialogUtils;

/**
 * Tells the user that no real-time scan engine is available and scans use the app's own list.
 */
public class ProtectionPromptDialog {
	private Activity activity;

	public ProtectionPromptDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		DialogUtils.showTipDialogWithoutCancel(activity, 0, R.string.protection_prompt_title,
				R.string.protection_prompt_msg, null);
	}
}
