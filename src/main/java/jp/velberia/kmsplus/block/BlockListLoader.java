package jp.velberia.kmsplus.block;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

/**
 * Keeps blocked calls out of the system call log. The call listener stores when a call started
 * ringing; on each call log change the entries logged since then whose number the rules block
 * are deleted.
 */
public class BlockListLoader {
	private static BlockListLoader instance;
	private Context context;
	// 0 while no call has rung since the last reload
	private long ringingTime = 0;

	private BlockListLoader(Context context) {
		this.context = context;
	}

	public static BlockListLoader getInstance(Context context) {
		if (null == instance) {
			instance = new BlockListLoader(context);
		}
		return instance;
	}

	public void setRingingTime(long time) {
		ringingTime = time;
	}

	/**
	 * Called at start-up: no ringing call is pending any more.
	 */
	public void reload() {
		ringingTime = 0;
	}

	public void refresh() {
		if (0 == ringingTime || !BlockSettings.getInstance(context).isBlockingEnabled()) {
			return;
		}
		try {
			Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER },
					CallLog.Calls.DATE + ">=?", new String[] { String.valueOf(ringingTime) }, null);
			if (null == cursor) {
				return;
			}
			while (cursor.moveToNext()) {
				if (BlockChecker2.shouldBlockCall(context, cursor.getString(1))) {
					context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
							CallLog.Calls._ID + "=?", new String[] { cursor.getString(0) });
				}
			}
			cursor.close();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
