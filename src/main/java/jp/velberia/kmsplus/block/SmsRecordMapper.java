/*
 * Converts SMS records between OperatorState, ContentValues, database cursors and received
 * SmsMessage parts, and also builds contact labels for display. toContentValues and fromCursor use
 * the same column names as the block.db sms table. toContentValues leaves out _id and
 * privacy_contact_id, so insertSms adds the contact id itself.
 */
package jp.velberia.kmsplus.block;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import jp.velberia.kmsplus.OperatorState;

public class SmsRecordMapper {
    /**
     * The same values serve both the block.db insert and the system inbox insert.
     */
    public static ContentValues toContentValues(OperatorState sms) {
        ContentValues values = new ContentValues();
        values.put("address", sms.address);
        values.put("date", sms.date);
        values.put("protocol", sms.protocol);
        values.put("read", sms.read);
        values.put("status", sms.status);
        values.put("type", sms.type);
        values.put("reply_path_present", sms.replyPathPresent);
        values.put("body", sms.body);
        values.put("locked", sms.locked);
        values.put("error_code", sms.errorCode);
        values.put("seen", sms.seen);
        values.put("service_center", sms.serviceCenter);
        return values;
    }

    /**
     * A name that is empty or equal to the number gives just the number; number "0312345678" with
     * name "Office" gives "0312345678 Office". The number must be non-null whenever the name is
     * non-empty.
     */
    public static String formatContactLabel(String name, String number) {
        if (TextUtils.isEmpty(name) || number.equals(name))
            return number;
        return number + " " + name;
    }

    /**
     * Every named column must be present in the cursor; the SELECT * query in loadBlockList
     * supplies them all.
     */
    public static OperatorState fromCursor(Cursor cursor) {
        OperatorState sms = new OperatorState();
        sms.contactId = cursor.getLong(cursor.getColumnIndex("privacy_contact_id"));
        sms.id = cursor.getLong(cursor.getColumnIndex("_id"));
        sms.address = cursor.getString(cursor.getColumnIndex("address"));
        sms.date = cursor.getLong(cursor.getColumnIndex("date"));
        sms.protocol = cursor.getInt(cursor.getColumnIndex("protocol"));
        sms.read = cursor.getInt(cursor.getColumnIndex("read"));
        sms.status = cursor.getInt(cursor.getColumnIndex("status"));
        sms.type = cursor.getInt(cursor.getColumnIndex("type"));
        sms.replyPathPresent = cursor.getInt(cursor.getColumnIndex("reply_path_present"));
        sms.body = cursor.getString(cursor.getColumnIndex("body"));
        sms.locked = cursor.getInt(cursor.getColumnIndex("locked"));
        sms.errorCode = cursor.getInt(cursor.getColumnIndex("error_code"));
        sms.seen = cursor.getInt(cursor.getColumnIndex("seen"));
        sms.serviceCenter = cursor.getString(cursor.getColumnIndex("service_center"));
        return sms;
    }

    /**
     * The array must hold at least one part. Header fields come from the first part, and the
     * bodies of all parts are joined in order, so "Hel" and "lo" give "Hello". The date is the
     * device time at parsing, not the sender's timestamp.
     */
    public static OperatorState fromSmsMessages(SmsMessage[] messages) {
        OperatorState sms = new OperatorState();
        sms.address = messages[0].getOriginatingAddress();
        sms.date = System.currentTimeMillis();
        sms.protocol = messages[0].getProtocolIdentifier();
        sms.read = 0;
        sms.status = messages[0].getStatus();
        // inbox message
        sms.type = 1;
        sms.replyPathPresent = 0;

        sms.serviceCenter = messages[0].getServiceCenterAddress();
        StringBuilder bodyBuilder = new StringBuilder();
        for (SmsMessage message : messages) {
            bodyBuilder.append(message.getDisplayMessageBody());
        }
        sms.body = bodyBuilder.toString();

        sms.locked = 0;
        sms.errorCode = 0;
        sms.seen = 0;
        return sms;
    }
}
