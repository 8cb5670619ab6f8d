/*
 * Manages blocked SMS kept in the "sms" table of block.db: it inserts them, lists them newest
 * first with contact names, deletes one, all, or those older than a date, restores them to the
 * system inbox and adds senders as contacts. It is a singleton that keeps the first Context it is
 * given. The list is cached in smsList, loaded by getBlockList on first use and refreshed only by
 * reload. Writes do not refresh that cache; instead they notify the phoneBlock content URI so
 * observers can reload.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.OperatorState;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.privacy.PrivacyDatabase;

public class PhoneBlockSmsManager {
	/**
	 * Created on first getInstance without locking; later calls reuse it and ignore the Context
	 * they pass.
	 */
	private static PhoneBlockSmsManager g_Instance = null;
	private Context mContext = null;
	private List<OperatorState> smsList = null;
	private BlockContactManager contactManager;

	private PhoneBlockSmsManager(Context context) {
		mContext = context;
		contactManager = BlockContactManager.getInstance(mContext);
	}

	public static PhoneBlockSmsManager getInstance(Context context) {
		if (g_Instance == null) {
			g_Instance = new PhoneBlockSmsManager(context);
		}

		return g_Instance;
	}

	/**
	 * After the first load the same list is returned, even after inserts or deletes, until reload
	 * is called.
	 */
	public List<OperatorState> getBlockList() {
		if (smsList == null) {
			smsList = loadBlockList();
		}
		return smsList;
	}

	protected void showMessage(int id) {
		String tips = mContext.getString(id);

		showToast(tips);
	}

	/**
	 * 删除短信。
	 * 
	 * @param id
	 *            短信记录ID。
	 */
	protected void deleteSms(long id) {
		// The database is opened with true for writing, and the row is deleted by its _id.
		SQLiteDatabase db = PrivacyDatabase.openDatabase(mContext, "block.db",
				true);
		db.delete("sms", "_id=?", new String[] { String.valueOf(id) });
		db.close();

		mContext.getContentResolver().notifyChange(
				Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
	}

	public void clearAllSms(Activity context) {
		// Emptiness is judged from the cached smsList rather than the database, and a null cache
		// counts as empty. The Activity must be a BaseActivity for the toast cast.
		if (smsList == null || smsList.isEmpty()) {
			((BaseActivity) context).showToastRes(R.string.phone_block_sms_empty);
			return;
		}

		DialogUtils.showTipDialog(context, R.drawable.danger_icon,
				R.string.clear_all, R.string.phone_block_clear_sms,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("PhoneBlockSmsManager", "clear sms");
						SQLiteDatabase db = PrivacyDatabase.openDatabase(mContext, "block.db", true);
						// A null where clause removes every row in the table.
						db.delete("sms", null, null);
						db.close();
						Toast.makeText(mContext, mContext.getString(R.string.phone_block_sms_delete_ok), Toast.LENGTH_SHORT).show();

						mContext.getContentResolver().notifyChange(
								Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
					}
				});
	}

	/**
	 * 确认删除短信。
	 * 
	 * @param context
	 *            窗口上下文
	 * @param sms
	 *            短信记录。
	 */
	public void confirmDelete(Activity context, final OperatorState sms) {
		DialogUtils
				.showTipDialog(
						context,
						R.drawable.danger_icon,
						R.string.delete,
						mContext.getString(R.string.delete) + sms.address,
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.d("PhoneBlockSmsManager", "delete " + sms.address);
								deleteSms(sms.id);
							}
						});
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of one still on screen.
	 */
	private Toast toast = null;

	protected void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		}

		toast.setText(text);
		toast.show();
	}

	protected boolean insertSms(OperatorState sms) {
		// The contact id is looked up before the insert and stored as privacy_contact_id, which
		// loadBlockList later uses to attach a contact name.
		sms.contactId = PrivacyDatabase.getContactId(mContext, "block.db", sms.address);
		SQLiteDatabase db = PrivacyDatabase.openDatabase(mContext, "block.db",
				true);
		ContentValues values = SmsRecordMapper
				.toContentValues(sms);
		values.put("privacy_contact_id", sms.contactId);
		db.insert("sms", null, values);
		db.close();

		mContext.getContentResolver().notifyChange(
				Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
		return true;
	}

	public void reload() {
		smsList = loadBlockList();
	}

	public void clearSmsBefore(long date) {
		SQLiteDatabase db = PrivacyDatabase.openDatabase(mContext, "block.db",
				true);
		// Only rows whose date is strictly below the given value are removed; a row at exactly
		// that date stays.
		int rows = db.delete("sms", "date<?", new String[] { String.valueOf(date) });
		db.close();
		Log.i("tqtest", "clear sms nums:" + rows);
		mContext.getContentResolver().notifyChange(
				Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"), null);
	}

	public void showImportDialog(final Activity context, final OperatorState sms) {
		DialogUtils.showItemsDialog(context, 0, 0,
				mContext.getResources().getStringArray(R.array.phone_block_sms_add),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int items) {
						Log.d("PhoneBlockSmsManager", "import " + sms.address + " selected " + items);
						// Item 0 restores the message to the inbox after a confirmation and item 1
						// adds the sender as a contact; any other index does nothing.
						switch (items) {
						case 0:
							DialogUtils.showTipDialog(context, 0,
									R.string.dialog_enter, R.string.sms_recover_tip,
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											// The message is copied to the system inbox first and
											// only then removed from block.db.
											insertInboxSms(sms);
											deleteSms(sms.id);
										}
									});
							break;
						case 1:
							addToContacts(context, sms);
							break;
						}

					}
				});
	}

	protected boolean insertInboxSms(OperatorState sms) {

		ContentValues values = SmsRecordMapper
				.toContentValues(sms);

		// The values come from toContentValues, so the inbox row gets no _id or privacy_contact_id
		// from this record.
		Uri uri = Uri.parse("content://sms/");
		mContext.getContentResolver().insert(uri, values);
		showMessage(R.string.add_succeed);

		return true;
	}

	protected List<OperatorState> loadBlockList() {
		Log.d("PhoneBlockSmsManager", "read block sms");
		List<OperatorState> list = new ArrayList<OperatorState>();

		SQLiteDatabase db = PrivacyDatabase.openDatabase(mContext, "block.db",
				false);
		Cursor cursor = db.rawQuery("SELECT * FROM sms ORDER BY date DESC",
				null);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and the list is empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			OperatorState sms = SmsRecordMapper.fromCursor(cursor);

			// Name precedence: the block-list contact's name, then any name already on the record,
			// then the display name looked up by address.
			BlockContact contact = contactManager.getContact(sms.contactId);
			if (contact != null && !TextUtils.isEmpty(contact.name)) {
				sms.contactName = contact.name;
			}
			if (TextUtils.isEmpty(sms.contactName)) {
				sms.contactName = PrivacyDatabase.getDisplayName(mContext, sms.address);
			}

			list.add(sms);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return list;
	}

	protected boolean addToContacts(Activity context, OperatorState sms) {
		// When the address already resolves to a contact name, a toast is shown and false is
		// returned without opening the editor.
		String name = new AntiUtils.ContactNameResolver().resolve(mContext, sms.address);
		if (!TextUtils.isEmpty(name)) {
			showToast(String.format("%s(%s)%s", name, sms.address,
					mContext.getString(R.string.exist_contact)));
			return false;
		}

		Uri uri = Uri.parse("content://com.android.contacts");
		Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
				uri, "contacts"));
		intent.setType("vnd.android.cursor.dir/person");
		// Opens the system contact editor with the sender address pre-filled under
		// "secondary_phone"; true only means the editor was started.
		intent.putExtra("secondary_phone", sms.address);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		return true;
	}
}
