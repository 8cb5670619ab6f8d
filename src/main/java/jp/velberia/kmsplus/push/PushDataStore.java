/*
 * Stores received push messages in a single table of a SQLite database named push_data at version
 * 1. Each method creates its own helper, opens the database and closes it before returning, so no
 * connection stays open between calls. Messages are read back newest first as maps of strings.
 */
package jp.velberia.kmsplus.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PushDataStore {
    /**
     * The helper always passes version 1, so onCreate runs on first open and onUpgrade is never
     * reached.
     */
    private static class PushDbHelper extends SQLiteOpenHelper {

        public PushDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY is SQLite's rowid alias, so each insert that leaves it out
            // is given a new id.
            db.execSQL("CREATE TABLE push_data ("+
                "_id INTEGER PRIMARY KEY,"+
                "type INTEGER NOT NULL,"+
                "title TEXT,"+
                "content TEXT,"+
                "destination TEXT,"+
                "date_recv INTEGER DEFAULT 0" +
            ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * A new helper is built on every call; the caller must close the returned database.
     */
    private static SQLiteDatabase openDatabase(Context context, boolean writable) {
        SQLiteOpenHelper helper = new PushDbHelper(context, "push_data", null, 1);
        SQLiteDatabase db = writable ?helper.getWritableDatabase():helper.getReadableDatabase();
        return db;
    }

    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check for null.
     */
    public static List<HashMap<String,String>> getMessages(Context context) {
        List<HashMap<String,String>> messages = new ArrayList<HashMap<String,String>>();
        SQLiteDatabase db = openDatabase(context, false);
        Cursor cursor = db.query("push_data", new String[] {"_id","type","title","content","destination","date_recv"},
                null, null, null, null, "date_recv DESC");
        if(!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }
        do{
            HashMap<String,String> message = new HashMap<String,String>();
            // The id is returned as a string so it can be passed straight back to deleteMessage.
            message.put("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            message.put("type", String.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
            message.put("title", cursor.getString(cursor.getColumnIndex("title")));
            message.put("content", cursor.getString(cursor.getColumnIndex("content")));
            message.put("destination", cursor.getString(cursor.getColumnIndex("destination")));
            // date_recv holds epoch milliseconds and is formatted in the device's time zone to
            // minute precision.
            message.put("date", DateFormat.format("yyyy-MM-dd kk:mm", cursor.getLong(cursor.getColumnIndex("date_recv"))).toString());
            messages.add(message);
        }while(cursor.moveToNext());
        cursor.close();
        db.close();
        return messages;
    }

    public static void saveMessage(Context context, int type, String title, String content, String destination) {
        SQLiteDatabase db = openDatabase(context, true);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);
        values.put("destination", destination);
        values.put("type", type);
        // The receive time in epoch milliseconds drives both the newest-first order and the
        // displayed date.
        values.put("date_recv", System.currentTimeMillis());
        db.insert("push_data", null, values);
        db.close();
    }

    public static void deleteMessage(Context context, String id) {
        SQLiteDatabase db = openDatabase(context, true);
        // The id is bound as a parameter; an id that matches no row deletes nothing.
        db.delete("push_data", "_id=?", new String[]{id});
        db.close();
    }

}
