/*
 * Holds the dangerous files found by the last scan in a synchronized map keyed by path, mirrored
 * to the scanlog table in anti_scan_db. It also keeps a file count stored in the anti_scan
 * preferences. The singleton loads both when created, addEntry and removeEntry change the map and
 * the table together, and reset empties both when a full scan starts.
 */
package jp.velberia.kmsplus.anti;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// スキャン結果を保持しておくクラス
// 隔離などのアクションが実行されるとそのエントリは削除される
// アクションが実行されない場合DBに残す
public class ScanCache {
	private Context context;
    private int fileCount;
    private Map<String, ScanEntry> entries;

	private int getPrefInt (String key, int defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("anti_scan", Context.MODE_PRIVATE);
		return pref.getInt(key, defaultValue);
	}

	static private ScanCache instance;
	private ScanCache (Context context) {
		this.context = context;
        loadEntries();
    }

    public static synchronized ScanCache getInstance(Context context) {
        if (null == instance) {
            instance = new ScanCache(context);
        }
        return instance;
    }

	/**
	 * Maps a stored operator number back to an enum value, and unknown numbers become Deleted.
	 * insertScanLog stores ordinal(), so the two agree only while ScanOperator is declared in the
	 * order UnInstall, UnInstalled, Delete, Deleted.
	 */
	private ScanOperator toOperator (int v) {
		ScanOperator op;
		switch (v) {
			case 0:
				op = ScanOperator.ePSOperator_UnInstall;
				break;
			case 1:
				op = ScanOperator.ePSOperator_UnInstalled;
				break;
			case 2:
				op = ScanOperator.ePSOperator_Delete;
				break;
			case 3:
			default:
				op = ScanOperator.ePSOperator_Deleted;
				break;
		}
		return op;
	}

	private void insertScanLog (ScanEntry entry) {
		ScanDbHelper helper = new ScanDbHelper(context, "anti_scan_db", null, 2);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("filepath", entry.filePath);
		values.put("packagename", entry.packageName);
		values.put("operator", entry.result.operator.ordinal());
		// installed is stored as a boolean, which loadEntries reads back as 1 for true.
		values.put("installed", entry.installed);

		db.insert("scanlog", null, values);
		db.close();  // Do not forget to call this!
	}

	private void deleteScanLog (String filePath) {
		ScanDbHelper helper = new ScanDbHelper(context, "anti_scan_db", null, 2);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("scanlog", "filepath=?", new String[]{filePath});
		db.close();  // Do not forget to call this!
	}

	private void putPrefInt (String key, int value) {
		SharedPreferences pref = context.getSharedPreferences("anti_scan", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private synchronized void loadEntries() {
		fileCount = getPrefInt("anti_scan_file_count", 0);
		entries = Collections.synchronizedMap(new HashMap<String, ScanEntry>());
		// Columns are read by position (0 filepath, 1 packagename, 2 operator, 3 installed), so
		// the table's column order must match. A restored entry has no appName or icon, and its
		// result holds only the operator.
		SQLiteDatabase db = new ScanDbHelper(context, "anti_scan_db", null, 2).getReadableDatabase();
		Cursor cursor = db.query("scanlog", null, null, null, null, null, null);
		// On an empty table isAfterLast is true straight away, so the loop does not run.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			final String packageName = cursor.getString(1);
			final String filePath = cursor.getString(0);
			final int operator = cursor.getInt(2);
			final boolean installed = cursor.getInt(3) == 1;

			ScanEntry entry = new ScanEntry();
			entry.packageName = packageName;
			entry.filePath = filePath;
			entry.installed = installed;
			ScanResult result = new ScanResult();
			result.operator = toOperator(operator);
			entry.result = result;
			entries.put(filePath, entry);

			cursor.moveToNext();
		}
		cursor.close();
		db.close();  // Do not forget to call this!
	}

	private void clearDb () {
		ScanDbHelper helper = new ScanDbHelper(context, "anti_scan_db", null, 2);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("scanlog", null, null);
		db.close();  // Do not forget to call this!
	}

    public int getFileCount ()
    { return fileCount; }
    
    public void removeEntry (String path)
    {
        // Map and table change under the map's own lock, so an addEntry for the same path cannot
        // interleave.
        synchronized (entries) {
            entries.remove(path);
			deleteScanLog(path);
		}
    }
    
    public void addEntry (String path, ScanEntry entry)
    {
        synchronized (entries) {
            // A path already present keeps its first entry, and no second row is written.
            if (!entries.containsKey(path)) {
                entries.put(path, entry);
				insertScanLog(entry);
			}
        }
    }

	public void removeEntries (List<String> list) {
		for (String path : list) {
			removeEntry(path);
		}
	}

    public int size ()
    {
        return entries.size();
    }
    
    public Map<String, ScanEntry> getEntries () { return entries; }

    /**
     * The count lives only in memory until saveFileCount is called.
     */
    public void incrementFileCount ()
    { fileCount ++; }
    
    public void saveFileCount ()
    {
		putPrefInt("anti_scan_file_count", fileCount);
    }
    
    /**
     * The zero count is not written to the preferences here.
     */
    public void reset ()
    {
        fileCount = 0;
        entries.clear();
		clearDb();
    }
}
