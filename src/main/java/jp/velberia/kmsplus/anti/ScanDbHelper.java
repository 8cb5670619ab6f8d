package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * anti_scan_db: scanlog holds the dangers found (ScanCache reads its columns by index), defenselog
 * one row per install-defense scan. Helpers on several threads may open the new database at
 * once and all run onCreate, so the tables are made only if they don't exist.
 */
public class ScanDbHelper extends SQLiteOpenHelper {
	public ScanDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS scanlog (filepath TEXT, packagename TEXT, operator INTEGER, installed INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS defenselog (id INTEGER PRIMARY KEY AUTOINCREMENT, packagename TEXT,"
				+ " actiontype INTEGER, appName TEXT, sate INTEGER, actiontime TIMESTAMP DEFAULT (datetime('now', 'localtime')))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS scanlog");
		db.execSQL("DROP TABLE IF EXISTS defenselog");
		onCreate(db);
	}
}
