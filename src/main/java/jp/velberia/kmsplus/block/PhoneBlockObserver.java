package jp.velberia.kmsplus.block;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the phone_block URI (and the contacts) and reloads the cached block, allow and SMS
 * lists, so the checks and lists see every add, edit and delete.
 */
public class PhoneBlockObserver extends ContentObserver {
	private Context context;

	public PhoneBlockObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		BlockContactManager.getInstance(context).reloadContacts();
		PhoneBlockSmsManager.getInstance(context).reload();
		super.onChange(selfChange);
	}
}
