/*
 * Stores package names in a one-column SQLite table and offers read, insert and delete helpers
 * over it. Each public method opens the database through the helper and closes it before
 * returning. The insert and delete methods then send a change notification on a fixed content URI,
 * so observers registered on that URI can reload.
 */
package jp.velberia.kmsplus.appLock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * AppLockDBHelper
 */

public class AppLockDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "applock.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "applock";
    /**
     * The table has a single TEXT column "pkg" and no unique constraint, so locking the same
     * package twice stores two rows, and a later delete by name removes every copy.
     */
    private static final String CREATE_APPLOCK_DB = "CREATE TABLE " + " IF NOT EXISTS "
            + TABLE_NAME + " (pkg TEXT  NOT NULL)";

    /**
     * Kept only so the write methods can reach a ContentResolver for the change notification.
     */
    private Context context;

    public AppLockDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_APPLOCK_DB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<String> getLockedPackages() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> ret = new ArrayList<String>();
        // With no selection and no ordering, rows come back in SQLite storage order; column 0 is
        // always pkg because it is the only column.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ret.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return ret;
    }

    public boolean lockPackage(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pkg", packageName);
        // SQLiteDatabase.insert returns -1 on failure, and that is what makes this method return
        // false.
        long row = db.insert(TABLE_NAME, null, values);
        db.close();

        // change data notify
        ContentResolver resolver = context.getContentResolver();
        // The notification goes out whether or not the insert succeeded.
        resolver.notifyChange(Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.applock/app_lock"), null);
        return row != -1 ? true : false;
    }

    public boolean unlockPackage(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        // The return value is the number of rows removed; an absent package gives 0 and so a false
        // result.
        int rows = db.delete(TABLE_NAME, "pkg=?", new String[]{packageName});
        db.close();

        // change data notify
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.applock/app_lock"), null);

        return rows > 0 ? true : false;
    }
}
