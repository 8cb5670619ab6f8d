package jp.velberia.kmsplus.privacy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import jp.velberia.kmsplus.HexUtils;

public class PrivacyTestSupport {
    /** The system call log, in memory. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("calls", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Writes a missed call into the system call log (a CallLogProvider must be set up). */
    public static void logCall(Context context, String number, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Taps the home screen's tile with this title and answers the intent it starts. */
    public static Intent tapHomeTile(String title) {
        android.app.Activity home = org.robolectric.Robolectric.buildActivity(jp.velberia.kmsplus.NewMainActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) find(home.getWindow().getDecorView(), android.support.v4.view.ViewPager.class);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            android.widget.GridView grid = (android.widget.GridView) find(pager.getChildAt(page), android.widget.GridView.class);
            for (int i = 0; grid != null && i < grid.getCount(); i++) {
                if (title.equals(((java.util.Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"))) {
                    grid.performItemClick(null, i, i);
                    return shadowOf(home).getNextStartedActivity();
                }
            }
        }
        return null;
    }

    private static android.view.View find(android.view.View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void setPassword(Application app, String password) throws Exception {
        new PrivacySettings(app).putStringSetting("password",
                HexUtils.toHexString(MessageDigest.getInstance("MD5").digest(password.getBytes())));
    }

    /** Everything PrivacyMainActivity's permission chain asks for, so no dialog stops it. */
    static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/jp.velberia.kmsplus.NotificationListener");
    }

    static long addContact(Application app, String db, String number, String name) {
        PrivacyDatabase.PrivacyContact contact = new PrivacyDatabase.PrivacyContact();
        contact.addContact(number, name, 0);
        PrivacyDatabase.insertContact(app, db, contact, 0, true, false);
        return PrivacyDatabase.getContactId(app, db, number);
    }

    /** An SMS_RECEIVED intent with one GSM SMS-DELIVER PDU (7-bit text). */
    static Intent smsIntent(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(0);
        for (int i = 0; i < 7; i++) {
            out.write(0x11);
        }
        out.write(text.length());
        int acc = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{out.toByteArray()}).putExtra("format", "3gpp");
    }
}
