package jp.velberia.kmsplus.privacy;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.BaseActivity;

/**
 * The private messages of one contact, newest first. Extras: phone_num, name, contact_id, dbname.
 */
public class ViewSmsActivity extends BaseActivity {

	protected String query = "SELECT date, body FROM sms WHERE privacy_contact_id=? ORDER BY date DESC";

	protected HashMap<String, Object> toRow(Cursor cursor) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("icon", 0);
		row.put("text", cursor.getString(1));
		return row;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		setTitle2(TextUtils.isEmpty(name) ? intent.getStringExtra("phone_num") : name);
		setContentLayout(R.layout.activity_privacy_records);
		super.onCreate(savedInstanceState);

		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = PrivacyDatabase.openDatabase(this, intent.getStringExtra("dbname"), false);
		Cursor cursor = db.rawQuery(query,
				new String[]{String.valueOf(intent.getLongExtra("contact_id", -1))});
		while (cursor.moveToNext()) {
			HashMap<String, Object> row = toRow(cursor);
			row.put("date", DateFormat.format("yyyy-MM-dd kk:mm", cursor.getLong(0)));
			rows.add(row);
		}
		cursor.close();
		db.close();

		ListView list = (ListView) findViewById(R.id.idPrivacyRecordsListView);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.layout_privacy_record_node,
				new String[]{"icon", "text", "date"},
				new int[]{R.id.idPrivacyRecordIcon, R.id.idPrivacyRecordText, R.id.idPrivacyRecordDate}));
	}
}
