package jp.velberia.kmsplus.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.NotificationListener;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.block.BlockTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrivacyEventsTest {
    private static final String FRIEND = "09012345678";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BlockTestSupport.reset();
        PrivacyTestSupport.grantAll(app);
        PrivacyTestSupport.setPassword(app, "priv12");
        PrivacyTestSupport.addContact(app, "privacy.db", FRIEND, "Alice");
    }

    private ServiceController<PhoneSafeService> startService() {
        jp.velberia.kmsplus.appLock.AppLockTestSupport.addApp(app, "com.example.home", Intent.CATEGORY_HOME);
        return Robolectric.buildService(PhoneSafeService.class).create();
    }

    /** Delivers the SMS as the system does (ordered) to the receivers PhoneSafeService registers. */
    private void deliver(Intent sms) {
        ServiceController<PhoneSafeService> service = startService();
        app.sendOrderedBroadcast(sms, null);
        ShadowLooper.idleMainLooper();
        service.destroy();
    }

    @Test
    public void smsFromAPrivateContactLandsInThePrivateSmsTab() throws Exception {
        deliver(PrivacyTestSupport.smsIntent(FRIEND, "meet at six"));
        boolean noticed = false;
        for (android.app.Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            noticed |= app.getString(R.string.strPrivacySettingsPrivacySmsDefault)
                    .equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        org.junit.Assert.assertTrue(noticed);

        PrivacyMainActivity activity = Robolectric.buildActivity(PrivacyMainActivity.class).setup().get();
        ListView messages = activity.findViewById(R.id.idPrivacySmsPageListView);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("meet at six", ((java.util.Map) messages.getAdapter().getItem(0)).get("body"));
    }

    @Test
    public void smsFromAStrangerIsLeftToTheInbox() throws Exception {
        deliver(PrivacyTestSupport.smsIntent("0311112222", "hello"));
        SQLiteDatabase db = PrivacyDatabase.openDatabase(app, "privacy.db", false);
        Cursor cursor = db.rawQuery("SELECT * FROM sms", null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        db.close();
    }

    @Test
    public void ringingPrivateContactIsMutedAndOnlyThatOne() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        PrivacyCallHandler handler = new PrivacyCallHandler(app);
        while (shadowOf(app).getNextStartedService() != null) { }

        handler.handleCallState(TelephonyManager.CALL_STATE_RINGING, "0311112222");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(shadowOf(app).getNextStartedService());

        handler.handleCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Intent filter = shadowOf(app).getNextStartedService();
        assertEquals(NotificationListener.class.getName(), filter.getComponent().getClassName());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, filter.getIntExtra("filter", 0));

        handler.handleCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, shadowOf(app).getNextStartedService().getIntExtra("filter", 0));
    }

    @Test
    public void privateCallsMoveFromTheCallLogToTheCallsPageNewestFirst() throws Exception {
        PrivacyTestSupport.addContact(app, "privacy.db", "09087654321", "Bob");
        Robolectric.setupContentProvider(PrivacyTestSupport.CallLogProvider.class, CallLog.AUTHORITY);
        ServiceController<PhoneSafeService> service = startService();
        PrivacyTestSupport.logCall(app, FRIEND, 1000);
        PrivacyTestSupport.logCall(app, "0311112222", 2000);
        PrivacyTestSupport.logCall(app, "090-8765-4321", 3000);
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        service.destroy();

        Cursor left = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER}, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("0311112222", left.getString(0));
        left.close();
        SQLiteDatabase db = PrivacyDatabase.openDatabase(app, "privacy.db", false);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "calls"));
        db.close();
        ListView calls = Robolectric.buildActivity(PrivacyMainActivity.class).setup().get().findViewById(R.id.idPrivacyCallsPageListView);
        assertEquals(2, calls.getAdapter().getCount());
        assertEquals("Bob", ((java.util.Map) calls.getAdapter().getItem(0)).get("name"));
        assertEquals("Alice", ((java.util.Map) calls.getAdapter().getItem(1)).get("name"));
    }

    @Test
    public void muteGivesTheRingerBackAfterAPrivateCallWhenTheServiceStartedTwice() throws Exception {
        new PrivacySettings(app).putIntSetting("calls_handle_method", 0);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ServiceController<PhoneSafeService> service = startService().startCommand(0, 1).startCommand(0, 2);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        service.destroy();
    }

    @Test
    public void destroyedServiceStopsWatchingMessagesCallsAndCallState() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        android.net.Uri sms = android.net.Uri.parse("content://sms/");
        ServiceController<PhoneSafeService> service = startService();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(sms).size());

        service.destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(sms).size());
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).size());
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    @Config(shadows = BlockTestSupport.EndCallShadow.class)
    public void hangUpMethodEndsThePrivateCallWithANeutralNotice() throws Exception {
        BlockTestSupport.EndCallShadow.ended = 0;
        new PrivacySettings(app).putIntSetting("calls_handle_method", 2);
        new PrivacyCallHandler(app).handleCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
        assertEquals(1, BlockTestSupport.EndCallShadow.ended);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getAllNotifications().get(0).contentIntent);
    }

    @Test
    public void filterRequestChangesTheInterruptionFilter() {
        Intent intent = NotificationListener.createFilterIntent(app, NotificationManager.INTERRUPTION_FILTER_NONE);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class, intent).create().startCommand(0, 1).get();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());
    }
}
