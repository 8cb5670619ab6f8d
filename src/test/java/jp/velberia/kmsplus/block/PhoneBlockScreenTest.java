package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.ChooseContactActivity;
import jp.velberia.kmsplus.privacy.PrivacyDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneBlockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BlockTestSupport.reset();
    }

    private View page(PhoneBlockMainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.activity_phone_block_main_viewpager)).getChildAt(index);
    }

    private String rowTitle(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.layout_lttext_lbtext_rimage_lttext)).getText().toString();
    }

    @Test
    public void blockPageShowsBelowTheTabBar() throws Exception {
        PhoneBlockMainActivity activity = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        BlockTestSupport.settle();
        assertTrue(page(activity, 0).getHeight() > 0);
    }

    @Test
    public void pickedNumberIsSavedShownEditedAndDeleted() throws Exception {
        PhoneBlockMainActivity activity = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        View blockPage = page(activity, 0);
        ListView list = (ListView) blockPage.findViewById(R.id.phone_block_black_list);

        blockPage.findViewById(R.id.phone_block_blacklist_addbutton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseContactActivity.class.getName(), request.intent.getComponent().getClassName());
        PrivacyDatabase.PrivacyContact picked = new PrivacyDatabase.PrivacyContact();
        picked.addContact("0312345678", "Taro", 0);
        shadowOf(activity).receiveResult(request.intent, 1000, new Intent().putExtra("data", picked));
        BlockTestSupport.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0312345678 Taro", rowTitle(list));

        // The row opens the edit screen; what is typed there is what gets saved.
        list.getAdapter().getView(0, null, list).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        ActivityController<PhoneBlockEditConstactActivity> editor =
                Robolectric.buildActivity(PhoneBlockEditConstactActivity.class, edit).setup();
        ((EditText) editor.get().findViewById(R.id.phone_block_edit_phonenum)).setText("03-9999 8888");
        editor.get().findViewById(R.id.phone_block_edit_block_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        editor.pause();
        BlockContact saved = BlockContactManager.getInstance(app).getContact(edit.getLongExtra("id", -1));
        assertEquals("03-99998888", saved.number);
        assertEquals(1, saved.mode);
        BlockTestSupport.settle();
        assertEquals("03-99998888 Taro", rowTitle(list));

        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_lttext_lbtext_rimage_rimage).performClick();
        BlockTestSupport.settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, blockPage.findViewById(R.id.phone_block_black_empty_tip).getVisibility());
    }

    @Test
    public void editScreenForAnUnknownContactFinishes() throws Exception {
        Intent edit = new Intent(app, PhoneBlockEditConstactActivity.class).putExtra("id", 4242L);
        ActivityController<PhoneBlockEditConstactActivity> editor =
                Robolectric.buildActivity(PhoneBlockEditConstactActivity.class, edit).setup();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
    }

    @Test
    public void settingsRuleModeCustomOptionsAndKeywordList() throws Exception {
        PhoneBlockMainActivity activity = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.activity_phone_block_main_bar)).getChildAt(3)
                .findViewById(R.id.idClickableArea).performClick();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.activity_phone_block_main_viewpager);
        pager.findViewById(R.id.phone_block_setting_enable).performClick();
        assertFalse(BlockSettings.getInstance(app).isBlockingEnabled());

        pager.findViewById(R.id.phone_block_setting_rule_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(4, BlockSettings.getInstance(app).getRuleMode(1));
        Intent custom = new Intent(app, PhoneBlockCustomModeEditActivity.class).putExtra("type", 1);
        PhoneBlockCustomModeEditActivity editor =
                Robolectric.buildActivity(PhoneBlockCustomModeEditActivity.class, custom).setup().get();
        ListView options = (ListView) editor.findViewById(R.id.phone_block_custom_mode_listview);
        assertEquals(6, options.getAdapter().getCount());
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        assertTrue(BlockSettings.getInstance(app).isCallBlockedForContacts(1));
        assertFalse(BlockSettings.getInstance(app).isCallBlockedForContacts(2));

        PhoneBlockSmsKeywordActivity keywords = Robolectric.buildActivity(PhoneBlockSmsKeywordActivity.class).setup().get();
        BlockTestSupport.settle();
        EditText input = (EditText) keywords.findViewById(R.id.phone_block_sms_keyword_edittext);
        input.setText(" loan ");
        keywords.findViewById(R.id.phone_block_sms_keyword_addbutton).performClick();
        input.setText("loan");
        keywords.findViewById(R.id.phone_block_sms_keyword_addbutton).performClick();
        assertTrue(BlockStatsLoader.getInstance(app).containsKeyword("loan"));
        ListView list = (ListView) keywords.findViewById(R.id.phone_block_sms_keyword_listview);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_ltext_rimage_rimage).performClick();
        assertFalse(BlockStatsLoader.getInstance(app).containsKeyword("loan"));
        assertEquals(0, list.getAdapter().getCount());
    }
}
