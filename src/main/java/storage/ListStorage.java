package storage;

import android.content.Context;
import android.content.SharedPreferences;

import model.ListItem;

/**
 * The URL blocker's lists by id (3 apps let past the VPN, 4 blocked URLs, 5 allowed URLs, 6 apps
 * always kept out of it), in the preference file "vpn_lists".
 */
public class ListStorage {
    private static ListStorage instance;
    private final SharedPreferences prefs;

    private ListStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vpn_lists", Context.MODE_PRIVATE);
    }

    public static synchronized ListStorage getInstance(Context context) {
        if (instance == null) {
            instance = new ListStorage(context);
        }
        return instance;
    }

    public void save(ListItem item) {
        prefs.edit().putString("list_" + item.getId(), item.getContent()).commit();
    }

    /** The list's entries, one a line; "" when it was never saved. */
    public String getList(long id) {
        return prefs.getString("list_" + id, "");
    }
}
