package jp.velberia.kmsplus.safeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.vpn.BlockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserSettingTest {

    private static void click(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void rowsOpenTheirScreensShortcutPinsTheBrowser() {
        SafeBrowserSettingActivity activity = Robolectric.buildActivity(SafeBrowserSettingActivity.class).setup().get();
        // homepage, blacklist, bookmarks, auto on/off (the blue-light row is for API 30 and below)
        assertEquals(4, activity.mainAdapter.getCount());
        click(activity, R.id.activity_safe_browser_setting_listview, 0);
        assertEquals(EditHomepageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.activity_safe_browser_setting_listview, 1);
        assertEquals(WebBlackListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.activity_safe_browser_setting_listview, 2);
        assertEquals(WebBookmarkListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.activity_safe_browser_setting_listview, 3);
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ((SafeBrowserSettingActivity.ListItem) activity.shortcutAdapter.getItem(0)).shortcutButton.performClick();
        assertEquals(TabSwitcherWebActivity.class.getName(), activity.getSystemService(ShortcutManager.class)
                .getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void vpnSwitchAsksPermissionThenStartsTheBlocker() {
        SafeBrowserSettingActivity activity = Robolectric.buildActivity(SafeBrowserSettingActivity.class).setup().get();
        Intent permission = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(permission);
        click(activity, R.id.activity_safe_browser_setting_listview2, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.vpn_switch_on_title),
                ((android.widget.TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission, asked);

        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BlockService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("alarm"));
    }
}
