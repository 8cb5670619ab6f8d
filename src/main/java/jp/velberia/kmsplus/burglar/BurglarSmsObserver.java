/*
 * Responds to SMS content changes by reading the newest unread inbox message and handing its body
 * and address to BurglarHandler. When the handler accepts the message, it is deleted. The unread
 * count and newest date saved in BurglarPrefs act as a guard: if both match the last run, the
 * change counts as already seen. Any exception is caught and passed to AntiErrorLogger.
 */
package jp.velberia.kmsplus.burglar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import jp.velberia.kmsplus.anti.AntiErrorLogger;
import jp.velberia.kmsplus.core.BaseObserver;

public class BurglarSmsObserver extends BaseObserver {

    private void deleteSms(Context context, long threadId, long id) {
        ContentResolver cr = context.getContentResolver();
        // Deletes the single row with that _id inside the thread's conversation URI.
        Uri deleteUri = Uri.parse("content://sms/conversations/" + threadId);
        String selection = "_id" + " = " + id;
        int ret = cr.delete(deleteUri, selection, null);
        Log.i("tqtest", "BurglarSmsObserver -- deleteSms:" + ret);
    }

    @Override
    public void handleChange(Context context) {
        BurglarHandler handler = new BurglarHandler(context);

        try {

            String addr = null, body = null;
            long id = -1;
            long tid = -1;

            Uri inboxUri = Uri.parse("content://sms/inbox");

            // Only unread messages are queried, newest first because of "date desc".
            String select = "read=0";

            Cursor cr = context.getContentResolver().query(
                    inboxUri,
                    null,
                    select,
                    null,
                    "date desc"
            );

            if (cr == null) {
                return;
            }

            int count = cr.getCount();

            if (count > 0) {
                cr.moveToFirst();

                String date = cr.getString(cr.getColumnIndex("date"));
                Log.i("tqtest", "BurglarSmsObserver -- onChange,date:" + date);

                tid = cr.getLong(cr.getColumnIndex("thread_id"));
                Log.i("tqtest", "BurglarSmsObserver -- onChange,thread_id:" + tid);

                id = cr.getLong(cr.getColumnIndex("_id"));
                Log.i("tqtest", "BurglarSmsObserver -- onChange,_id:" + id);

                // Count and date are compared as strings. For example, 3 unread messages with the
                // same newest date as last time return early; a fourth arrival changes the count,
                // so the new pair is saved and handling goes on.
                if (String.valueOf(count).equals(BurglarPrefs.getSmsCount(context)) && date.equals(
                        BurglarPrefs.getSmsDate(context))) {
                    Log.i("tqtest", "BurglarSmsObserver -- onChange --same");
                    return;
                } else {
                    Log.i("tqtest", "BurglarSmsObserver --onChange -- no same");
                    BurglarPrefs.saveSmsCount(context, String.valueOf(count));

                    BurglarPrefs.saveSmsDate(context, date);
                }
                // Steps back before the first row so the moveToNext below lands on it again. With
                // a count of 0, the cursor already sits before the first row and moveToNext
                // returns false.
                cr.moveToPrevious();
            }

            if (cr.moveToNext()) {
                int indexBody = cr.getColumnIndex("body");
                int indexAddr = cr.getColumnIndex("address");

                body = cr.getString(indexBody).trim();
                addr = cr.getString(indexAddr).trim();
                tid = cr.getLong(cr.getColumnIndex("thread_id"));
                id = cr.getLong(cr.getColumnIndex("_id"));

                // Each change examines only the newest unread message.
                if (handler.handleMessage(body, addr)) {
                    Log.d("BurglarSmsObserver", body);
                    deleteSms(context, tid, id);
                }

            }

            cr.close();

        } catch (Exception e) {
            AntiErrorLogger.logError("\u76d1\u63a7\u77ed\u4fe1\u63a5\u6536\u51fa\u9519", e);
        }
    }

}
