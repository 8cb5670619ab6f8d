package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The browser's bookmarks (table "bookmark" of browser_bookmark.db).
 */
public class BookmarkDatabase {
    /** The extra that hands the browser the URL to open. */
    public static final String EXTRA_URL = "url";

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("browser_bookmark.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, url TEXT)");
        return db;
    }

    /**
     * A URL typed without a scheme is stored as http, so the browser can open it.
     */
    public static String normalizeUrl(String url) {
        return url.contains("://") ? url : "http://" + url;
    }

    private static ArrayList<BookmarkItem> query(Context context, String selection, String[] args) {
        ArrayList<BookmarkItem> items = new ArrayList<>();
        SQLiteDatabase db = open(context);
        Cursor c = db.query("bookmark", new String[]{"_id", "name", "url"}, selection, args, null, null, "_id");
        while (c.moveToNext()) {
            BookmarkItem item = new BookmarkItem();
            item.setId(c.getLong(0));
            item.setName(c.getString(1));
            item.setUrl(c.getString(2));
            items.add(item);
        }
        c.close();
        db.close();
        return items;
    }

    public static ArrayList<BookmarkItem> queryAll(Context context) {
        return query(context, null, null);
    }

    /**
     * Stored bookmarks with the same URL as item.
     */
    public static ArrayList<BookmarkItem> queryBookmarks(Context context, BookmarkItem item) {
        return query(context, "url = ?", new String[]{item.getUrl()});
    }

    /**
     * With checkExists, an URL that is bookmarked already is not added again.
     */
    public static boolean insertBookmark(Context context, BookmarkItem item, boolean checkExists) {
        if (checkExists && queryBookmarks(context, item).size() > 0) {
            return false;
        }
        SQLiteDatabase db = open(context);
        long id = db.insert("bookmark", null, values(item));
        db.close();
        return id != -1;
    }

    public static boolean updateBookmark(Context context, BookmarkItem item) {
        SQLiteDatabase db = open(context);
        int n = db.update("bookmark", values(item), "_id = ?", new String[]{String.valueOf(item.getId())});
        db.close();
        return n > 0;
    }

    public static boolean delete(Context context, BookmarkItem item) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(String.valueOf(item.getId()));
        return deleteByIds(context, ids);
    }

    public static boolean deleteByIds(Context context, ArrayList<String> ids) {
        String[] marks = new String[ids.size()];
        Arrays.fill(marks, "?");
        SQLiteDatabase db = open(context);
        int n = db.delete("bookmark", "_id IN (" + TextUtils.join(",", marks) + ")", ids.toArray(new String[0]));
        db.close();
        return n > 0;
    }

    /**
     * Returns the number of rows deleted.
     */
    public static int deleteAll(Context context) {
        SQLiteDatabase db = open(context);
        int n = db.delete("bookmark", "1", null);
        db.close();
        return n;
    }

    private static ContentValues values(BookmarkItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("url", item.getUrl());
        return values;
    }
}
