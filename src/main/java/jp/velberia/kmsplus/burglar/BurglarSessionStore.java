/*
 * Keeps per-phone-number settings parsed from SMS commands in a lazily created singleton map. The
 * outer map goes from a number to an inner map of lowercased keys. recordSession normalizes the
 * number, splits the command on "#", and stores field 1 as an integer setting, plus latitude and
 * longitude strings for five-field Locate commands. Lookups match loosely, so numbers with or
 * without a prefix reach the same session. Integer reads fall back to 4 when the session or key is
 * missing.
 */
package jp.velberia.kmsplus.burglar;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import jp.velberia.kmsplus.anti.AntiUtils;

public class BurglarSessionStore {
    private static BurglarSessionStore instance;

    private HashMap<String,HashMap<String,Object>> sessions;

    private BurglarSessionStore() {
        sessions = new HashMap<String,HashMap<String,Object>>();
    }

    // A session matches when either number contains the other.
    private HashMap<String,Object> findSession(String phoneNumber) {
        HashMap<String,Object> m = null;
        // Loops over every key without breaking, so when several keys match, the one seen last in
        // HashMap order wins. An empty phoneNumber matches every key, because indexOf("") is 0.
        for(String key : sessions.keySet()) {

            if (-1 != key.indexOf(phoneNumber)
                    || -1 != phoneNumber.indexOf(key)
                    ) {
                m = sessions.get(key);

            }

        }
        return m;
    }

    /**
     * Locks the class, while the instance methods lock the instance.
     */
    public synchronized static BurglarSessionStore getInstance() {
        if (null == instance) {
            instance = new BurglarSessionStore();
        }
        return instance;
    }

    /**
     * Takes no lock itself; it is called only from recordSession, which already holds the instance
     * lock.
     */
    private void putStringValue(String phoneNumber, String key, String value) {
        HashMap<String,Object> session = findSession(phoneNumber);
        key = key.toLowerCase(Locale.ENGLISH);
        if (null == session) {
            session = new HashMap<String,Object>();
            // A new session is keyed by the number exactly as passed.
            sessions.put(phoneNumber, session);
        }
        session.put(key, value);
    }

    public void recordSession(String phoneNumber, String command) {

        synchronized (BurglarSessionStore.this) {
            phoneNumber = AntiUtils.normalizePhoneNumber(phoneNumber);

            // Lowercases before splitting, so keys and values are lowercase. For example, "#Key#7"
            // splits into "", "key" and "7", which is three fields, and stores key=7.
            String[] fields = command.toLowerCase(Locale.ENGLISH).split("#");

            if (null != fields) {

                if (3 == fields.length) {
                    String key = fields[1];
                    String val = fields[2];
                    putIntValue(phoneNumber, key, val);
                    Log.d("BurglarSession", phoneNumber + "," + key + "," + val);
                } else if (5 == fields.length && AntiUtils.matchesCommand(fields[1],"Locate")) {
                    String key = fields[1];
                    String val = fields[2];
                    putIntValue(phoneNumber, key, val);

                    putStringValue(phoneNumber, "gps_lat", fields[3]);
                    putStringValue(phoneNumber, "gps_lon", fields[4]);
                    Log.d("BurglarSession", phoneNumber + "," + key + "," + val + "," + fields[3] + "," + fields[4]);
                }
            }

        }
    }

    public void putIntValue(String phoneNumber, String key, String value) {

        synchronized (this) {


            HashMap<String,Object> session = findSession(phoneNumber);
            key = key.toLowerCase(Locale.ENGLISH);
            if (null == session) {
                session = new HashMap<String,Object>();
                sessions.put(phoneNumber, session);
            }
            // Any value that Integer.valueOf rejects, such as "abc" or "", is stored as 4, the
            // same default the getter returns.
            Integer i = 4;
            try {
                i = Integer.valueOf(value);
            } catch (Exception e){
                i = 4;
            }

            session.put(key, i);
        }
    }

    public int getIntValue(String phoneNumber, String key) {
        synchronized (this) {
            HashMap<String,Object> session = findSession(phoneNumber);
            key = key.toLowerCase(Locale.ENGLISH);
            if (null == session) {
                return 4;
            }
            Object val = session.get(key);
            if (null == val) {
                return 4;
            }
            Integer i = (Integer)val;
            return i;
        }
    }

    /**
     * Reads string values such as gps_lat and gps_lon; returns null when the session or key is
     * missing.
     */
    public String getStringValue(String phoneNumber, String key) {
        synchronized (this) {
            HashMap<String,Object> session = findSession(phoneNumber);
            key = key.toLowerCase(Locale.ENGLISH);
            if (null == session) {
                return null;
            }
            Object val = session.get(key);
            if (null == val) {
                return null;
            }
            String i = (String)val;
            return i;
        }
    }

    /**
     * Holds the instance lock, and putIntValue takes it again; Java monitors are reentrant, so
     * this does not deadlock.
     */
    public synchronized void resetToDefault(String phoneNumber, String key) {
        int defaultValue = 4;
        putIntValue(phoneNumber, key, String.valueOf(defaultValue));
    }
}
