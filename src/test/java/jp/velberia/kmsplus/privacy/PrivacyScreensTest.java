package jp.velberia.kmsplus.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.ChooseContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrivacyTestSupport.grantAll(app);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Intent next(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String stored() {
        return new PrivacySettings(app).getStringSetting("password", null);
    }

    @Test
    public void privacyPasswordIsSetVerifiedAndChanged() throws Exception {
        new PrivacySettings(app).putStringSetting("privacy_space_show_name", "Vault");
        Intent fromHome = PrivacyTestSupport.tapHomeTile("Vault");
        assertEquals(CheckPwdActivity.class.getName(), fromHome.getComponent().getClassName());
        CheckPwdActivity set = Robolectric.buildActivity(CheckPwdActivity.class, fromHome).setup().get();
        type(set, R.id.idPrivacyPwd, "priv12");
        type(set, R.id.idPrivacyConfirmPwd, "priv12");
        set.findViewById(R.id.idPrivacyOkButton).performClick();
        next(PrivacyMainActivity.class);
        String hash = stored();
        PrivacyTestSupport.setPassword(app, "priv12");
        assertEquals(stored(), hash);

        new PrivacySettings(app).putBooleanSetting("fake_space_switch", true);
        new PrivacySettings(app).putStringSetting("fake_space_password", "decoy1");
        CheckPwdActivity verify = Robolectric.buildActivity(CheckPwdActivity.class).setup().get();
        assertEquals(View.GONE, verify.findViewById(R.id.idPrivacyConfirmPwd).getVisibility());
        type(verify, R.id.idPrivacyPwd, "bad");
        verify.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(verify.getString(R.string.strPrivacyPwdIncorrect),
                ((TextView) verify.findViewById(R.id.idPrivacyHint)).getText().toString());
        type(verify, R.id.idPrivacyPwd, "priv12");
        verify.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(0, next(PrivacyMainActivity.class).getIntExtra("show_mode", -1));
        type(verify, R.id.idPrivacyPwd, "decoy1");
        verify.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(1, next(PrivacyMainActivity.class).getIntExtra("show_mode", -1));

        CheckPwdActivity change = Robolectric.buildActivity(CheckPwdActivity.class,
                new Intent().putExtra("show_type", 1)).setup().get();
        type(change, R.id.idPrivacyPrevPwd, "guess");
        type(change, R.id.idPrivacyPwd, "decoy1");
        type(change, R.id.idPrivacyConfirmPwd, "decoy1");
        change.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(View.VISIBLE, change.findViewById(R.id.idPrivacyHint).getVisibility());
        assertEquals(hash, stored());
        type(change, R.id.idPrivacyPrevPwd, "priv12");
        type(change, R.id.idPrivacyPwd, "priv34");
        type(change, R.id.idPrivacyConfirmPwd, "priv34");
        change.findViewById(R.id.idPrivacyOkButton).performClick();
        assertTrue(change.isFinishing());
        String changed = stored();
        PrivacyTestSupport.setPassword(app, "priv34");
        assertEquals(stored(), changed);
    }

    private void waitFor(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 50 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void addedContactShowsWithItsMessagesAndDetails() throws Exception {
        PrivacyMainActivity activity = Robolectric.buildActivity(PrivacyMainActivity.class).setup().get();
        LinearLayout tabs = activity.findViewById(R.id.idPrivacyMainTab);
        assertEquals(3, tabs.getChildCount());

        showTab(activity, 2);
        activity.findViewById(R.id.idPrivacyContactPageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseContactActivity.class.getName(), pick.intent.getComponent().getClassName());
        PrivacyDatabase.PrivacyContact picked = new PrivacyDatabase.PrivacyContact();
        picked.addContact("09012345678", "Alice", 0);
        shadowOf(activity).receiveResult(pick.intent, 1000, new Intent().putExtra("data", picked));
        ListView contacts = activity.findViewById(R.id.idPrivacyContactPageListView);
        waitFor(contacts, 1);
        View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.idContactNodeName)).getText().toString());

        long id = PrivacyDatabase.findContactId(app, "09012345678");
        SQLiteDatabase db = PrivacyDatabase.openDatabase(app, "privacy.db", true);
        ContentValues sms = new ContentValues();
        sms.put("privacy_contact_id", id);
        sms.put("date", 1000L);
        sms.put("body", "see you");
        db.insert("sms", null, sms);
        db.close();
        activity.onActivityResult(0, 1000, new Intent().putExtra("data", new PrivacyDatabase.PrivacyContact()));
        showTab(activity, 0);
        ListView messages = activity.findViewById(R.id.idPrivacySmsPageListView);
        waitFor(messages, 1);
        messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent view = next(ViewSmsActivity.class);
        assertEquals(id, view.getLongExtra("contact_id", -1));
        ViewSmsActivity detail = Robolectric.buildActivity(ViewSmsActivity.class, view).setup().get();
        ListView records = detail.findViewById(R.id.idPrivacyRecordsListView);
        assertEquals(1, records.getAdapter().getCount());
        assertEquals("see you", ((java.util.Map) records.getAdapter().getItem(0)).get("text"));

        activity.findViewById(R.id.layout_header_setting_layout).performClick();
        next(SettingsActivity.class);
    }

    @Test
    public void removingAContactDropsItsRecords() throws Exception {
        long id = PrivacyTestSupport.addContact(app, "privacy.db", "09012345678", "Alice");
        SQLiteDatabase db = PrivacyDatabase.openDatabase(app, "privacy.db", true);
        ContentValues call = new ContentValues();
        call.put("privacy_contact_id", id);
        call.put("date", 1000L);
        call.put("number", "09012345678");
        call.put("type", 3);
        db.insert("calls", null, call);
        db.close();
        PrivacyMainActivity activity = Robolectric.buildActivity(PrivacyMainActivity.class).setup().get();
        ListView calls = activity.findViewById(R.id.idPrivacyCallsPageListView);
        assertEquals(1, calls.getAdapter().getCount());

        showTab(activity, 2);
        ListView contacts = activity.findViewById(R.id.idPrivacyContactPageListView);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
        waitFor(contacts, 0);
        waitFor(calls, 0);
        assertEquals(-1, PrivacyDatabase.findContactId(app, "09012345678"));
    }

    /** Clicks the tab, so its page is in the pager and findable. */
    private static void showTab(PrivacyMainActivity activity, int tab) {
        ((android.view.ViewGroup) activity.findViewById(R.id.idPrivacyMainTab)).getChildAt(tab)
                .findViewById(R.id.idClickableArea).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsStoreWhatTheHandlersRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.idPrivacySettingsList);
        list.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        list.getChildAt(2).performClick();
        list.getChildAt(3).performClick();
        list.getChildAt(4).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("decoy1");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        PrivacySettings settings = new PrivacySettings(app);
        assertEquals(2, settings.getIntSetting("calls_handle_method", -1));
        assertFalse(settings.getBooleanSetting("notification_bar_switch", true));
        assertTrue(settings.getBooleanSetting("fake_space_switch", false));
        assertEquals("decoy1", settings.getStringSetting("fake_space_password", null));
        list.getChildAt(6).performClick();
        assertEquals(1, next(CheckPwdActivity.class).getIntExtra("show_type", 0));
    }
}
