package e3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The browser's preset home pages and the URL blacklist store (table "blacklist" of
 * browser_blacklist.db).
 */
public class UrlConstants {
    public static final String STARTHOME_URL = "https://www.msn.com/ja-jp";
    public static final String YAHOO_URL = "https://www.yahoo.co.jp";
    public static final String GOOGLE_URL = "https://www.google.co.jp";

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("browser_blacklist.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, url TEXT, category TEXT)");
        return db;
    }

    /**
     * The form a URL is stored and compared in: lower case, without scheme, "www." and trailing
     * "/", so "https://www.Example.com/" and "example.com" are one entry.
     */
    public static String normalizeUrl(String url) {
        String u = url.trim().toLowerCase(Locale.US);
        int scheme = u.indexOf("://");
        if (scheme >= 0) {
            u = u.substring(scheme + 3);
        }
        if (u.startsWith("www.")) {
            u = u.substring(4);
        }
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    private static ArrayList<BlacklistItem> query(Context context, String selection, String[] args) {
        ArrayList<BlacklistItem> items = new ArrayList<>();
        SQLiteDatabase db = open(context);
        Cursor c = db.query("blacklist", new String[]{"_id", "name", "url", "category"},
                selection, args, null, null, "_id");
        while (c.moveToNext()) {
            BlacklistItem item = new BlacklistItem();
            item.setId(c.getLong(0));
            item.setName(c.getString(1));
            item.setUrl(c.getString(2));
            item.setCategory(c.getString(3));
            items.add(item);
        }
        c.close();
        db.close();
        return items;
    }

    public static ArrayList<BlacklistItem> getBlacklist(Context context) {
        return query(context, null, null);
    }

    /**
     * Stored items with the same URL as item.
     */
    public static ArrayList<BlacklistItem> queryBlacklistItems(Context context, BlacklistItem item) {
        return query(context, "url = ?", new String[]{item.getUrl()});
    }

    /**
     * With checkExists, an URL that is stored already is not added again.
     */
    public static boolean insertBlacklistItem(Context context, BlacklistItem item, boolean checkExists) {
        if (checkExists && queryBlacklistItems(context, item).size() > 0) {
            return false;
        }
        SQLiteDatabase db = open(context);
        long id = db.insert("blacklist", null, values(item));
        db.close();
        return id != -1;
    }

    public static boolean updateBlacklistItem(Context context, BlacklistItem item) {
        SQLiteDatabase db = open(context);
        int n = db.update("blacklist", values(item), "_id = ?", new String[]{String.valueOf(item.getId())});
        db.close();
        return n > 0;
    }

    public static boolean deleteItem(Context context, BlacklistItem item) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(String.valueOf(item.getId()));
        return deleteItems(context, ids);
    }

    public static boolean deleteItems(Context context, ArrayList<String> ids) {
        String[] marks = new String[ids.size()];
        Arrays.fill(marks, "?");
        SQLiteDatabase db = open(context);
        int n = db.delete("blacklist", "_id IN (" + TextUtils.join(",", marks) + ")",
                ids.toArray(new String[0]));
        db.close();
        return n > 0;
    }

    /**
     * Returns the number of rows deleted.
     */
    public static int deleteAll(Context context) {
        SQLiteDatabase db = open(context);
        int n = db.delete("blacklist", "1", null);
        db.close();
        return n;
    }

    private static ContentValues values(BlacklistItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("url", item.getUrl());
        values.put("category", item.getCategory());
        return values;
    }
}
