package jp.velberia.kmsplus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.ikingsoftjp.mguardprooem12.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PhoneSafeSetActivity;

@RunWith(RobolectricTestRunner.class)
public class PushParserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String notice(String destination, String version, String date) throws Exception {
        return new JSONObject().put("type", 1).put("title", "Update").put("content", "A new version is out.")
                .put("destination", destination).put("version", version).put("oemid", "*").put("date", date).toString();
    }

    @After
    public void restoreEdition() {
        EditionConfig.setEdition(EditionConfig.EDITION_300);
    }

    @Test
    public void noticeIsSavedAndItsDialogOpensTheSettings() throws Exception {
        PushParser.getInstance().handlePushMessage(app, notice("dest:set", "*", "2024-05-01 10:00"));

        assertEquals("Update", PushDataStore.getMessages(app).get(0).get("title"));
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        PushNotifyDialogActivity dialogActivity = Robolectric.buildActivity(PushNotifyDialogActivity.class, dialogIntent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.push_notify_dialog_positive_button).performClick();

        assertEquals(PhoneSafeSetActivity.class.getName(), shadowOf(dialogActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticeForAnotherVersionGroupOrAnAlreadySeenDateIsDropped() throws Exception {
        PushParser.getInstance().handlePushMessage(app, notice("dest:main", "200", "2024-05-02 10:00"));
        assertNull(PushDataStore.getMessages(app));

        PushParser.getInstance().handlePushMessage(app, notice("dest:main", "300", "2024-05-03 10:00"));
        PushParser.getInstance().handlePushMessage(app, notice("dest:main", "300", "2024-05-03 10:00"));
        assertEquals(1, PushDataStore.getMessages(app).size());
    }

    /** Opens the notice list and waits until it shows the given number of rows. */
    private ListView openNoticeList(int rows) throws Exception {
        ViewNotificationActivity activity = Robolectric.buildActivity(ViewNotificationActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.show_notification_list);
        // The notices are read by an AsyncTask on a worker thread.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void savedNoticesAreListed() throws Exception {
        PushDataStore.saveMessage(app, 2, "Sale", "Half price", "https://example.com/sale");
        PushDataStore.saveMessage(app, 1, "Update", "New version", "dest:main");

        ListView list = openNoticeList(2);

        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void longPressOnANoticeAsksToDeleteItInsteadOfOpeningIt() throws Exception {
        PushDataStore.saveMessage(app, 1, "Update", "New version", "dest:main");
        ListView list = openNoticeList(1);
        View row = list.getAdapter().getView(0, null, list);

        // true keeps the list from also treating the press as a click that opens the notice
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.notification_del_dialog_content), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void withoutPlayServicesRegistrationFallsBackToDailyPolling() {
        GcmRegistration.register(app);

        assertFalse(GcmRegistration.isPushEnabled(app));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // From API 31 a PendingIntent must say whether it is mutable.
        assertTrue((shadowOf(alarms.getScheduledAlarms().get(0).operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void fcmHandsDataOnButSkipsEmptyMessages() {
        EditionConfig.setEdition(EditionConfig.EDITION_100);
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertNull(shadowOf(app).getNextStartedService());

        Bundle data = new Bundle();
        data.putString("title", "Update");
        service.onMessageReceived(new RemoteMessage(data));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSafeService.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"title\":\"Update\"}", started.getStringExtra("message"));
    }
}
