/*
 * Keeps traffic in an SQLite database with two tables. The first holds one mobile total per day of
 * month; the second holds one row per package with today, month and last counters plus the app
 * name. Every public method opens the database, runs createTables (harmless when the tables exist,
 * thanks to IF NOT EXISTS), does its work and closes the database again, so no connection stays
 * open between calls. The methods are synchronized on the helper instance, so its reads and writes
 * do not interleave.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.LogHelper;

/**
 * 流量数据库帮助类
 */
@SuppressLint("SimpleDateFormat")
public class TrafficDbHelper extends SQLiteOpenHelper {

	private Context context;

	public TrafficDbHelper(Context _context) {
		// Schema version 1. createTables only adds missing tables and never alters existing ones.
		super(_context, "traffic_db", null, 1);
		context = _context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * 更新进程表
	 * @param day_begin 用毫秒表示的当天第一秒的时刻
	 * @param list 要保存的记录
	 */
	public synchronized void updateProcessTraffic(long day_begin,
			List<TrafficRecord> list) {
		// A null list writes nothing and does not open the database.
		if (list == null)
			return;

		String table_name = getProcessTableName();
		SQLiteDatabase db = getWritableDatabase();
		createTables(db);
		// All rows go in one transaction. If an exception escapes the loop, endTransaction runs
		// without setTransactionSuccessful and rolls back the whole list.
		db.beginTransaction();
		Log.d("traffic", "start update process traffic");
		try {
			for (TrafficRecord record : list) {
				ContentValues values = new ContentValues();
				values.put("packageName", record.packageName);
				values.put("today3gtraffic", record.today3gTraffic);
				values.put("month3gtraffic", record.month3gTraffic);
				values.put("lastTraffic", record.lastTraffic);
				values.put("appName", record.appName);
				// 2: 已有记录, 1: 新记录
				if (record.type == 2) {
					int result = db.update(table_name, values, "packageName=?",
							new String[] { record.packageName });
					Log.d("traffic", "update process traffic, result:" + result + ", packageName:" + record.packageName);
				} else if (record.type == 1) {
					// Records whose type is neither 1 nor 2 are neither inserted nor updated. A
					// failed insert returns -1 and is only logged.
					long result = db.insert(table_name, null, values);
					Log.d("traffic", "insert process traffic, result:" + result + ", packageName:" + record.packageName);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Closing in finally releases the database even when the transaction rolls back.
			db.close();
			Log.d("traffic", "end update process traffic");
		}
	}

	/**
	 * 保存当日总流量
	 * @param byteRecv 今日流量
	 */
	public synchronized void saveDailyTraffic(double byteRecv){
		// Rows are keyed by day of month alone, so the same day number in another month maps to
		// the same row until clearAll empties the table.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		SQLiteDatabase db = getWritableDatabase();
		createTables(db);

		double old_traffic = 0;
		Cursor cursor = db.query(getTotalTableName(), null, "day=?",
				new String[] { String.valueOf(day) }, null, null, null);
		cursor.moveToFirst();
		long result;
		// An empty cursor means there is no row for today yet, so a new row is inserted. Otherwise
		// the new amount is added to the stored one: 200 stored plus 50 gives 250.
		if (cursor.isAfterLast()) {
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("day", day);
			values.put("mobile", byteRecv);
			result = db.insert(getTotalTableName(), null, values);
		} else {
			old_traffic = cursor.getDouble(cursor.getColumnIndex("mobile"));
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("day", day);
			values.put("mobile", byteRecv + old_traffic);
			result = db.update(getTotalTableName(), values, "day=?",
					new String[] { String.valueOf(day) });
		}
		LogHelper.debug2("TrafficDBHelper",
				String.format(
						"save toady traffic, old_traffic:%fkb, new_traffic:%fkb, result:%d",
						old_traffic, byteRecv, result));
		db.close();
	}

	/**
	 * 加载本月流量统计
	 * @return monthKilobytes:本月流量, todayKilobytes:今日流量
	 */
	public synchronized TrafficSnapshot loadMonthTotal() {
		TrafficSnapshot total = new TrafficSnapshot();
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		SQLiteDatabase db = getReadableDatabase();
		createTables(db);
		// Rows come back in day order. Each row's mobile value is added to the month sum, and the
		// row whose day equals today also sets todayKilobytes.
		Cursor cursor = db.query(getTotalTableName(), null, "day between ? and ?",
				new String[] { "0", String.valueOf(day + 1) }, null, null, "day");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if(cursor.getInt(cursor.getColumnIndex("day")) == day){
				total.todayKilobytes = cursor.getDouble(cursor.getColumnIndex("mobile")); 
			}
			total.monthKilobytes += cursor.getDouble(cursor.getColumnIndex("mobile"));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return total;
	}

	/**
	 * 载入每日流量使用情况
	 * @return 使用情况
	 */
	public synchronized Double[] loadDailyUsage() {
		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int days = calendar.getActualMaximum(Calendar.DATE);
		// One slot per day of the current month at index day-1, all starting at 0, so days without
		// a row show as 0 in the chart.
		Double[] usages = new Double[days];
		for (int i = 0; i < days; i++) {
			usages[i] = (double) 0;
		}
		SQLiteDatabase db = getReadableDatabase();
		createTables(db);
		Cursor cursor = db.query(getTotalTableName(), null, "day <= ?",
				new String[] { String.valueOf(currentDay) }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int day = cursor.getInt(cursor.getColumnIndex("day"));
			// Rows with day 0 or below are skipped, which keeps the index day-1 from going
			// negative.
			if (day > 0) {
				double mobile = cursor.getDouble(cursor.getColumnIndex("mobile"));
				// Divides by 1024 and rounds to two decimals: 1536 becomes 1.5, and 1000 becomes
				// 0.98.
				mobile = ((double) Math.round((mobile / 1024) * 100)) / 100;
				usages[day - 1] = mobile;
			}
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return usages;
	}

	/**
	 * 加载进程表
	 * @param day_begin 用毫秒表示的当天第一秒的时刻
	 */
	public synchronized HashMap<String, TrafficRecord> loadProcessTraffic(long day_begin) {
		// Keyed by packageName, the table's primary key, so each stored package appears once. type
		// is not stored in the table, so every returned record has type 0 until a caller sets it
		// before updateProcessTraffic.
		HashMap<String, TrafficRecord> map = new HashMap<>();
		SQLiteDatabase db = getReadableDatabase();
		createTables(db);
		Cursor cursor = db.query(getProcessTableName(), null, null, null, null,
				null, null);
		Log.d("traffic", "start read process traffic");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TrafficRecord item = new TrafficRecord();
			item.packageName = cursor.getString(cursor
					.getColumnIndex("packageName"));
			item.today3gTraffic = cursor.getDouble(cursor
					.getColumnIndex("today3gtraffic"));
			item.month3gTraffic = cursor.getDouble(cursor
					.getColumnIndex("month3gtraffic"));
			item.lastTraffic = cursor.getDouble(cursor
					.getColumnIndex("lastTraffic"));
			item.appName = cursor.getString(cursor.getColumnIndex("appName"));
			map.put(item.packageName, item);
			Log.d("traffic", String.format("package:%s, appName:%s, today3gtraffic:%f, month3gtraffic", item.packageName, item.appName, item.today3gTraffic, item.month3gTraffic));
			cursor.moveToNext();
		}
		Log.d("traffic", "end read process traffic");
		cursor.close();
		db.close();
		return map;
	}

	/**
	 * 清空总流量表和进程表
	 */
	public synchronized void clearAll(){
		SQLiteDatabase db = getWritableDatabase();
		createTables(db);
		// Deletes every row but keeps both tables.
		db.delete(getTotalTableName(), null, null);
		db.delete(getProcessTableName(), null, null);
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 创建表
	 * @param db 数据库
	 */
	protected void createTables(SQLiteDatabase db) {
		// day and packageName are primary keys, so each day number and each package has at most
		// one row. appName is NOT NULL, so a record without one fails to insert.
		String create_total_table = "create table IF NOT EXISTS " + getTotalTableName()
				+ "(day int NOT NULL, mobile double, PRIMARY KEY(day))";
		db.execSQL(create_total_table);
		Log.d("db", create_total_table);
		String create_process_table = "create table IF NOT EXISTS "
				+ getProcessTableName() + "(packageName varchar(128) NOT NULL, "
				+ "appName varchar(128) NOT NULL, "
				+ "today3gtraffic double, month3gtraffic double, lastTraffic double, " 
				+ "PRIMARY KEY(packageName))";
		db.execSQL(create_process_table);
		Log.d("db", create_process_table);
	}

	/**
	 * @return 系统总表名
	 */
	protected String getTotalTableName() {
		// createTables and every query go through these two getters, so overriding them moves all
		// reads and writes together.
		return "traffic_total_table";
	}

	/**
	 * @return 进程流量信息表名
	 */
	protected String getProcessTableName() {
		return "traffic_process_ranklist_table";
	}
}
