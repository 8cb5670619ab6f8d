package jp.velberia.kmsplus.core;

import android.content.Context;
import android.content.Intent;

/**
 * One SMS handler of MySmsReceiver. Returning true means the message was handled and the
 * broadcast stops there.
 */
public abstract class BaseReceiver {
	public abstract boolean handleSms(Context context, Intent intent);
}
