package jp.velberia.kmsplus.privacy;

import android.database.Cursor;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.HashMap;

/**
 * The private calls of one contact, newest first, with the call type icon (1 incoming, 2
 * outgoing, 3 missed). Same extras as ViewSmsActivity.
 */
public class ViewCallsActivity extends ViewSmsActivity {

	public ViewCallsActivity() {
		query = "SELECT date, number, type FROM calls WHERE privacy_contact_id=? ORDER BY date DESC";
	}

	@Override
	protected HashMap<String, Object> toRow(Cursor cursor) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		int[] icons = {0, R.drawable.privacy_incoming, R.drawable.privacy_outgoing, R.drawable.privacy_missed_call};
		int type = cursor.getInt(2);
		row.put("icon", type > 0 && type < icons.length ? icons[type] : 0);
		row.put("text", cursor.getString(1));
		return row;
	}
}
