package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.HashMap;

/**
 * Scan screen row 1: the install defense log and its row count; a tap opens the log.
 */
class ScanLogItem implements ScanUiCallback {

	public void fillItem(Activity activity, HashMap<String, Object> item) {
		item.put("Tag", this);
		onActivity(activity, item);
	}

	@Override
	public void onActivity(Activity activity, HashMap<String, Object> item) {
		SQLiteDatabase db = new ScanDbHelper(activity, "anti_scan_db", null, 2).getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, "defenselog");
		db.close();
		item.put("Desc", activity.getString(R.string.app_defense_log_titile));
		item.put("Info", String.valueOf(count));
		item.put("Goto", R.drawable.arrow_right);
	}

	@Override
	public void showToast(Context context, Toast toast) {
		context.startActivity(new Intent(context, DefenseLogActivity.class));
	}
}
