package jp.velberia.kmsplus.privacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.velberia.kmsplus.anti.AntiUtils;

/**
 * The contact, SMS and call tables shared by "privacy.db", "privacy_fake.db" and "block.db".
 */
public class PrivacyDatabase {

	private static final String CREATE_CONTACT = "CREATE TABLE IF NOT EXISTS privacy_contact"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_name TEXT, phone_num TEXT,"
			+ " state INTEGER, block_mode INTEGER)";
	private static final String CREATE_SMS = "CREATE TABLE IF NOT EXISTS sms"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, privacy_contact_id INTEGER, address TEXT,"
			+ " date INTEGER, protocol INTEGER, read INTEGER, status INTEGER, type INTEGER,"
			+ " reply_path_present INTEGER, body TEXT, locked INTEGER, error_code INTEGER,"
			+ " seen INTEGER, service_center TEXT)";
	private static final String CREATE_CALLS = "CREATE TABLE IF NOT EXISTS calls"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, privacy_contact_id INTEGER, date INTEGER,"
			+ " number TEXT, type INTEGER)";

	public static void initDatabase(String name, Context context) {
		openDatabase(context, name, true).close();
	}

	/**
	 * Moves the calls of the database's contacts out of the system call log into its calls table.
	 */
	public static void openDatabase(String name, Context context) {
		initDatabase(name, context);
		try {
			Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE },
					null, null, null);
			if (null == cursor) {
				return;
			}
			SQLiteDatabase db = openDatabase(context, name, true);
			Cursor contacts = db.rawQuery("SELECT _id, phone_num FROM privacy_contact", null);
			while (cursor.moveToNext()) {
				long id = matchContact(context, contacts, cursor.getString(1));
				if (id != -1 && 0 < context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
						CallLog.Calls._ID + "=?", new String[] { cursor.getString(0) })) {
					ContentValues values = new ContentValues();
					values.put("privacy_contact_id", id);
					values.put("date", cursor.getLong(2));
					values.put("number", cursor.getString(1));
					values.put("type", cursor.getInt(3));
					db.insert("calls", null, values);
				}
			}
			contacts.close();
			db.close();
			cursor.close();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the tables when missing. The caller closes the returned database.
	 */
	public static SQLiteDatabase openDatabase(Context context, String name, boolean writable) {
		SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		db.execSQL(CREATE_CONTACT);
		db.execSQL(CREATE_SMS);
		db.execSQL(CREATE_CALLS);
		return db;
	}

	/**
	 * The _id of the contact whose number matches, or -1.
	 */
	public static long getContactId(Context context, String dbName, String number) {
		SQLiteDatabase db = openDatabase(context, dbName, false);
		Cursor cursor = db.rawQuery("SELECT _id, phone_num FROM privacy_contact", null);
		long id = matchContact(context, cursor, number);
		cursor.close();
		db.close();
		return id;
	}

	/** The id of the first contact row (_id, phone_num) whose number matches, or -1. */
	private static long matchContact(Context context, Cursor contacts, String number) {
		contacts.moveToPosition(-1);
		while (contacts.moveToNext()) {
			if (PhoneNumberUtils.compare(context, number, contacts.getString(1))) {
				return contacts.getLong(0);
			}
		}
		return -1;
	}

	public static long findContactId(Context context, String number) {
		return getContactId(context, "privacy.db", number);
	}

	public static int queryNumber(Context context, String number) {
		return (int) getContactId(context, "privacy.db", number);
	}

	public static int queryNumberInDb(Context context, String dbName, String number) {
		return (int) getContactId(context, dbName, number);
	}

	public static int findNumberInDb(Context context, String dbName, String number) {
		return (int) getContactId(context, dbName, number);
	}

	public static void insertContact(Context context, String dbName, PrivacyContact contact,
			int state, boolean isMainTable, boolean isBlock) {
		SQLiteDatabase db = openDatabase(context, dbName, true);
		for (PrivacyContact.Entry entry : contact) {
			ContentValues values = new ContentValues();
			values.put("contact_name", entry.name);
			values.put("phone_num", entry.phoneNumber);
			values.put("state", state);
			values.put("block_mode", entry.blockMode);
			db.insert("privacy_contact", null, values);
		}
		db.close();
	}

	/**
	 * The contact name for the address, or the address itself when none is found.
	 */
	public static String getDisplayName(Context context, String address) {
		String name = new AntiUtils.ContactNameResolver().getContactName(context, address);
		return name == null ? address : name;
	}

	public static void deleteSms(Context context, long contactId) {
		new SmsStore(context).deleteByContactId("privacy.db", contactId);
	}

	public static void deleteCalls(Context context, long contactId) {
		new CallStore(context).deleteByContactId("privacy.db", contactId);
	}

	public static class SmsStore {
		protected Context context;
		protected String table = "sms";

		public SmsStore(Context context) {
			this.context = context;
		}

		public void deleteByContactId(String dbName, long contactId) {
			SQLiteDatabase db = openDatabase(context, dbName, true);
			db.delete(table, "privacy_contact_id=?", new String[]{String.valueOf(contactId)});
			db.close();
		}
	}

	public static class CallStore extends SmsStore {
		public CallStore(Context context) {
			super(context);
			table = "calls";
		}
	}

	/**
	 * The contacts picked in ChooseContactActivity, handed on as the "data" extra.
	 */
	public static class PrivacyContact extends ArrayList<PrivacyContact.Entry> {

		public static class Entry implements Serializable {
			public String phoneNumber;
			public String name;
			public int blockMode;

			public Entry(String phoneNumber, String name, int blockMode) {
				this.phoneNumber = phoneNumber;
				this.name = name;
				this.blockMode = blockMode;
			}
		}

		public PrivacyContact() {
		}

		public PrivacyContact(ArrayList<Entry> entries) {
			super(entries);
		}

		public void addContact(String phoneNumber, String name, int blockMode) {
			add(new Entry(phoneNumber, name, blockMode));
		}
	}
}
