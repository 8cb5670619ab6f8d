package update;

import com.drarivik.duba.ibattery.dependence.AppContext;

import common.AuthVerifier;
import common.Settings;

import java.io.IOException;

import model.ListItem;
import storage.ListStorage;

/**
 * The URL blocker's online licence check and its default lists.
 */
public class ListUpdater {
    private static ListUpdater instance;

    public static synchronized ListUpdater getInstance() {
        if (instance == null) {
            instance = new ListUpdater();
        }
        return instance;
    }

    /**
     * Checks the stored serial online; true when the server confirms it. The time of that answer
     * is kept, so the blocker checks once a day.
     */
    public boolean checkOnline(boolean whiteListEnabled) throws IOException {
        AppContext context = AppContext.getInstance();
        if (AuthVerifier.check(context) != 1) {
            return false;
        }
        Settings.getInstance(context).setLastOnlineCheckTime(System.currentTimeMillis());
        return true;
    }

    /** List 6, the apps always kept out of the VPN: the app itself. */
    public void loadDefaults() {
        AppContext context = AppContext.getInstance();
        ListStorage.getInstance(context).save(new ListItem(6L, context.getPackageName()));
    }
}
