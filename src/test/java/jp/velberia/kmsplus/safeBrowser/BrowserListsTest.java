package jp.velberia.kmsplus.safeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.mguardprooem12.R;

import data.BookmarkDatabase;
import data.BookmarkItem;

import e3.BlacklistItem;
import e3.UrlConstants;

import h2.HomepageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserListsTest {

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field f = jp.velberia.kmsplus.PreferenceStore.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the editor the list screen asked for, types into it and hands its result back. */
    private void edit(Activity list, int urlId, int nameId, int okId, String url, String name) {
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        Class<? extends Activity> type = request.getComponent().getClassName().endsWith("EditBookmarkActivity")
                ? EditBookmarkActivity.class : EditBlackListActivity.class;
        Activity editor = Robolectric.buildActivity(type, request).setup().get();
        ((EditText) editor.findViewById(urlId)).setText(url);
        if (name != null) {
            ((EditText) editor.findViewById(nameId)).setText(name);
        }
        editor.findViewById(okId).performClick();
        if (editor.isFinishing()) {
            shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
    }

    /** Adds url through the blacklist screen's add menu and its editor. */
    private void addToBlacklist(WebBlackListActivity list, String url) {
        shadowOf(list).clickMenuItem(R.id.blacklist_add);
        edit(list, R.id.idAddBlackListURL, 0, R.id.idAddBlackListNameOkButton, url, null);
    }

    private RecyclerView.ViewHolder row(Activity list, int recyclerId, int position) {
        RecyclerView rv = (RecyclerView) list.findViewById(recyclerId);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private void popup(View anchor, int itemId) {
        anchor.performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId));
    }

    @Test
    public void homepageIsSetFromPresetAndBroadcast() {
        EditHomepageActivity activity = Robolectric.buildActivity(EditHomepageActivity.class).setup().get();
        assertEquals(UrlConstants.STARTHOME_URL, ((EditText) activity.findViewById(R.id.idAddHomepageURL)).getText().toString());
        ((RadioGroup) activity.findViewById(R.id.homepageSelection)).check(R.id.homepageYahoo);
        activity.findViewById(R.id.idAddHomepageOkButton).performClick();
        assertEquals(UrlConstants.YAHOO_URL, HomepageUtil.getHomepage(activity));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("jp.velberia.kmsplus.safeBrowser.changed_homepage", sent.get(sent.size() - 1).getAction());

        ((EditText) activity.findViewById(R.id.idAddHomepageURL)).setText("  ");
        activity.findViewById(R.id.idAddHomepageOkButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idAddHomepageHint).getVisibility());
        ((EditText) activity.findViewById(R.id.idAddHomepageURL)).setText("not a url");
        activity.findViewById(R.id.idAddHomepageOkButton).performClick();
        assertEquals(activity.getString(R.string.blacklist_check_url), ShadowToast.getTextOfLatestToast());
        assertEquals(UrlConstants.YAHOO_URL, HomepageUtil.getHomepage(activity));
    }

    @Test
    public void bookmarksAddEditDeleteAndOpenInBrowser() {
        WebBookmarkListActivity list = Robolectric.buildActivity(WebBookmarkListActivity.class).setup().get();
        assertEquals(list.getString(R.string.title_bookmark),
                ((TextView) list.findViewById(R.id.layout_header_title)).getText().toString());
        String[] urls = {"news.example.com", "mail.example.com", "shop.example.com"};
        for (String url : urls) {
            shadowOf(list).clickMenuItem(R.id.bookmark_add);
            edit(list, R.id.idAddBookmarkURL, R.id.idAddBookmarkName, R.id.idAddBookmarkOkButton, url, "n " + url);
        }
        // the same URL twice is refused
        shadowOf(list).clickMenuItem(R.id.bookmark_add);
        edit(list, R.id.idAddBookmarkURL, R.id.idAddBookmarkName, R.id.idAddBookmarkOkButton, "http://news.example.com/", "again");
        assertEquals(list.getString(R.string.bookmark_url_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.bookmarks.size());
        assertEquals("http://news.example.com", list.bookmarks.get(0).getUrl());

        // edit the first one through its row menu
        popup(((WebBookmarkListActivity.BookmarkAdapter.BookmarkViewHolder) row(list, R.id.bookmark_recycler_view, 0)).popMenuView,
                R.id.bookmark_popmenu_edit);
        edit(list, R.id.idAddBookmarkURL, R.id.idAddBookmarkName, R.id.idAddBookmarkOkButton, "http://paper.example.com", "Paper");
        assertEquals("Paper", list.bookmarks.get(0).getName());
        assertEquals("Paper", BookmarkDatabase.queryAll(list).get(0).getName());

        // delete the second through its row menu, then the checked third
        popup(((WebBookmarkListActivity.BookmarkAdapter.BookmarkViewHolder) row(list, R.id.bookmark_recycler_view, 1)).popMenuView,
                R.id.bookmark_popmenu_delete);
        assertEquals(2, BookmarkDatabase.queryAll(list).size());
        ((WebBookmarkListActivity.BookmarkAdapter.BookmarkViewHolder) row(list, R.id.bookmark_recycler_view, 1)).checkBox.setChecked(true);
        list.findViewById(R.id.bookmark_multiple_delete).performClick();
        assertEquals(1, BookmarkDatabase.queryAll(list).size());
        assertEquals(1, list.bookmarks.size());

        // a tap opens the browser on the bookmark
        row(list, R.id.bookmark_recycler_view, 0).itemView.performClick();
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(TabSwitcherWebActivity.class.getName(), browse.getComponent().getClassName());
        TabSwitcherWebActivity browser = Robolectric.buildActivity(TabSwitcherWebActivity.class, browse).setup().get();
        assertEquals("http://paper.example.com", shadowOf(browser.webView).getLastLoadedUrl());

        // delete all
        WebBookmarkListActivity again = Robolectric.buildActivity(WebBookmarkListActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.bookmark_delete_all);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, again.bookmarks.size());
        assertEquals(0, BookmarkDatabase.queryAll(again).size());
    }

    @Test
    public void browserWithoutUrlOpensHomepage() {
        HomepageUtil.setHomepage(RuntimeEnvironment.getApplication(), "https://home.example.org");
        TabSwitcherWebActivity browser = Robolectric.buildActivity(TabSwitcherWebActivity.class).setup().get();
        assertEquals("https://home.example.org", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void blacklistAddsNormalisedUrlsOnceEditsAndDeletes() {
        WebBlackListActivity list = Robolectric.buildActivity(WebBlackListActivity.class).setup().get();
        addToBlacklist(list, "https://www.Bad.example.com/");
        addToBlacklist(list, "bad.example.com");
        assertEquals(list.getString(R.string.blacklist_url_exist), ShadowToast.getTextOfLatestToast());
        addToBlacklist(list, "worse.example.com");
        assertEquals(2, list.items.size());
        assertEquals("bad.example.com", UrlConstants.getBlacklist(list).get(0).getUrl());

        popup(((WebBlackListActivity.BlackListAdapter.ItemViewHolder) row(list, R.id.blacklist_recycler_view, 0)).popMenuButton,
                R.id.blacklist_popmenu_edit);
        edit(list, R.id.idAddBlackListURL, 0, R.id.idAddBlackListNameOkButton, "http://evil.example.com", null);
        assertEquals("evil.example.com", list.items.get(0).getItemUrl());
        assertEquals("evil.example.com", UrlConstants.getBlacklist(list).get(0).getUrl());

        popup(((WebBlackListActivity.BlackListAdapter.ItemViewHolder) row(list, R.id.blacklist_recycler_view, 1)).popMenuButton,
                R.id.blacklist_popmenu_delete);
        List<BlacklistItem> stored = UrlConstants.getBlacklist(list);
        assertEquals(1, stored.size());
        assertEquals(1, list.items.size());
    }

    @Test
    public void checkedRowsStayCheckedWhenReboundAndAreAllDeleted() {
        WebBlackListActivity list = Robolectric.buildActivity(WebBlackListActivity.class).setup().get();
        addToBlacklist(list, "bad.example.com");
        addToBlacklist(list, "worse.example.com");
        ((WebBlackListActivity.BlackListAdapter.ItemViewHolder) row(list, R.id.blacklist_recycler_view, 0)).checkBox.setChecked(true);
        ((WebBlackListActivity.BlackListAdapter.ItemViewHolder) row(list, R.id.blacklist_recycler_view, 1)).checkBox.setChecked(true);

        list.adapter.notifyDataSetChanged();
        assertTrue(((WebBlackListActivity.BlackListAdapter.ItemViewHolder) row(list, R.id.blacklist_recycler_view, 0)).checkBox.isChecked());
        list.findViewById(R.id.blacklist_multiple_delete).performClick();
        assertEquals(0, list.items.size());
        assertEquals(0, UrlConstants.getBlacklist(list).size());
    }
}
