package jp.velberia.kmsplus.block;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.privacy.PrivacyDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import static org.robolectric.Shadows.shadowOf;

public class BlockTestSupport {
    /** Records that the app asked the platform to end the ringing call. */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        public static int ended;

        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** The device contacts, as PhoneLookup answers them: number to display name. */
    public static class ContactsProvider extends ContentProvider {
        public static Map<String, String> names = new HashMap<String, String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "display_name" });
            if (names.containsKey(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] { names.get(uri.getLastPathSegment()) });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The block singletons keep the first context they see: each test starts them afresh. */
    public static void reset() throws Exception {
        Class<?>[] classes = { BlockContactManager.class, BlockChecker.class, PhoneBlockSmsManager.class,
                BlockSettings.class, BlockStatsLoader.class, BlockListLoader.class };
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        EndCallShadow.ended = 0;
        ContactsProvider.names.clear();
    }

    /** Adds a number to the block (state 1) or allow (state 2) list as the screen does. */
    public static void addContact(Context context, String number, int mode, int state) {
        PrivacyDatabase.PrivacyContact contact = new PrivacyDatabase.PrivacyContact();
        contact.addContact(number, "", mode);
        if (state == 1) {
            BlockContactManager.getInstance(context).addBlockContact(contact);
        } else {
            BlockContactManager.getInstance(context).addAllowContact(contact);
        }
        BlockContactManager.getInstance(context).reloadContacts();
    }

    /** An SMS_RECEIVED intent holding one GSM SMS-DELIVER PDU (digits-only sender, 7-bit text). */
    public static Intent smsIntent(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x04);
        o.write(from.length());
        o.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write((hi << 4) | (from.charAt(i) - '0'));
        }
        o.write(0x00);
        o.write(0x00);
        byte[] scts = { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 };
        o.write(scts, 0, scts.length);
        o.write(body.length());
        int acc = 0, bits = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                o.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            o.write(acc & 0xff);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { o.toByteArray() });
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** Lets the background loads and saves finish and delivers what they post to the main looper. */
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
