/*
 * Reads and writes the privacy_contact table of block.db and caches two lists of its rows: rows
 * with state 1 as block contacts and rows with state 2 as allow contacts. Both caches fill on
 * first access and are refreshed only by reloadContacts. updateContact, addBlockContact,
 * addAllowContact and deleteContact change the table and send a change notification on the
 * phone_block URI, but they leave the cached lists as they were. Blank stored names are filled
 * from the address book through a shared ContactNameResolver.
 */
package jp.velberia.kmsplus.block;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.privacy.PrivacyDatabase;

public class BlockContactManager {
	
	private static BlockContactManager instance;
	private Context context;
	
	private List<BlockContact> blockContacts;
	/**
	 * Replaced with a new instance by reloadContacts.
	 */
	AntiUtils.ContactNameResolver nameResolver = new AntiUtils.ContactNameResolver();

	private List<BlockContact> allowContacts;
	
	private BlockContactManager(Context ctx) {
		super();
		this.context = ctx;
	}
	
	public static BlockContactManager getInstance(Context context) {
		
		if (null == instance) {
			instance = new BlockContactManager(context);
		}
		
		return instance;
	}


	public List<BlockContact> getBlockContacts() {
		if (null == blockContacts) {
			blockContacts = loadContacts(1);
		}
		return blockContacts;
	}
	
	/**
	 * Builds a new list of every row whose state column equals state, in cursor order, and copies
	 * the state argument into each BlockContact.
	 */
	protected List<BlockContact> loadContacts(int state) {
	
		List<BlockContact> ret = new ArrayList<BlockContact>();
		
		SQLiteDatabase sdb = PrivacyDatabase.openDatabase(context, "block.db", false);
		
		Cursor cursor = sdb.rawQuery("SELECT * FROM privacy_contact where state=?", new String[]{String.valueOf(state)});
		int contactNameIndex = cursor.getColumnIndex("contact_name");
		int phoneNumberIndex = cursor.getColumnIndex("phone_num");
		int rowIdIndex = cursor.getColumnIndex("_id");
		int modeIndex = cursor.getColumnIndex("block_mode");

		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
			String phoneNumber = cursor.getString(phoneNumberIndex);
			String contactName = cursor.getString(contactNameIndex);
			// A blank stored name falls back to the address-book name for the number, and to ""
			// when that also yields nothing, so the name passed on is never null.
			if (TextUtils.isEmpty(contactName)) {
				contactName = nameResolver.getContactName(context, phoneNumber);
			}

			if (TextUtils.isEmpty(contactName)) {
				contactName = "";
			}
			
			long id = cursor.getLong(rowIdIndex);
			
			int mode = cursor.getInt(modeIndex);
			
			BlockContact contact = new BlockContact(contactName, phoneNumber,
					id, mode, state);
			ret.add(contact);
        }
        
        cursor.close();
        sdb.close();
        return ret;
	}


	/**
	 * Returns null when no row has this _id; otherwise it takes state from the row itself, where
	 * loadContacts uses its argument.
	 */
	public BlockContact getContact(long rowId) {
		BlockContact ret = null;
		
		SQLiteDatabase sdb = PrivacyDatabase.openDatabase(context, "block.db", false);
		
		Cursor cursor = sdb.rawQuery("SELECT * FROM privacy_contact where _id=?", new String[]{String.valueOf(rowId)});

		if (cursor.moveToFirst()) {
			
			int contactNameIndex = cursor.getColumnIndex("contact_name");
			int phoneNumberIndex = cursor.getColumnIndex("phone_num");
			int modeIndex = cursor.getColumnIndex("block_mode");
			int stateIndex = cursor.getColumnIndex("state");
			
			String contactName = cursor.getString(contactNameIndex);
			String phoneNum = cursor.getString(phoneNumberIndex);
			int mode = cursor.getInt(modeIndex);
			int state = cursor.getInt(stateIndex);
			
			if (TextUtils.isEmpty(contactName)) {
				contactName = nameResolver.getContactName(context, phoneNum);
			}
			
			if (TextUtils.isEmpty(contactName)) {
				contactName = "";
			}

			ret = new BlockContact(contactName, phoneNum, rowId, mode, state);
		}
		
		cursor.close();
		sdb.close();
		
		return ret;
	}
	
	/**
	 * Overwrites name, number, state and block_mode of the row whose _id is contact.id; the cached
	 * lists keep the old values until reloadContacts runs.
	 */
	public void updateContact(BlockContact contact) {
		SQLiteDatabase db = PrivacyDatabase.openDatabase(context, "block.db", true);
		ContentValues values = new ContentValues();
		values.put("contact_name", contact.name);
		values.put("phone_num", contact.number);
		values.put("state", contact.state);
		values.put("block_mode",contact.mode);
		db
				.update("privacy_contact", values, "_id=?",
						new String[] { String.valueOf(contact.id) });
		db.close();

		
		context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
	}
	
	public void addBlockContact(PrivacyDatabase.PrivacyContact contact) {
		if (null == contact) {
			return;
		}
		
		// Inserts with state 1, the value getBlockContacts loads.
		PrivacyDatabase.insertContact(context, "block.db",
				contact,
				1,
				false, true);
		
		context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
	}
	
	/**
	 * True when the resolver finds any name for the number, so this checks the address book, not
	 * the block table.
	 */
	public boolean hasContact(String phoneNumber) {
		String name = nameResolver.getContactName(context, phoneNumber);
		return null != name;
	}

	public List<BlockContact> getAllowContacts() {
		if (null == allowContacts) {
			allowContacts = loadContacts(2);
		}
		
		return allowContacts;
	}

	public void addAllowContact(PrivacyDatabase.PrivacyContact contact) {
		if (null == contact) {
			return;
		}
		
		// State 2 is the value getAllowContacts loads.
		PrivacyDatabase.insertContact(context, "block.db",
				contact, 2,
				false, true);
		
		context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
	}

	public boolean deleteContact(long rowId) {
		boolean ret = false;
		SQLiteDatabase db = PrivacyDatabase.openDatabase(context, "block.db", true);
		int r = db.delete("privacy_contact", "_id = ?", new String[] { String.valueOf(rowId) });
		
		db.close();		
		// Success means exactly one row was deleted; when no row matches, the method returns false
		// and sends no notification.
		if (r == 1) {
			ret = true;
			context.getContentResolver().notifyChange(
					Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);

		}
		return ret;
	}

	/**
	 * Reloads both lists from the database and discards the old resolver, so later name lookups go
	 * through a new resolver.
	 */
	public void reloadContacts() {
		
		blockContacts = loadContacts(1);
		allowContacts = loadContacts(2);
		nameResolver = new AntiUtils.ContactNameResolver();
	}

	
}
