package jp.velberia.kmsplus.burglar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * Wipes the personal data of a lost phone: contacts, call log and SMS. Each step reports
 * through showToast, which callers override to show progress.
 */
public class DataCleaner {
    private Context context;

    public DataCleaner(Context context) {
        this.context = context;
    }

    public void showToast(String message) {
    }

    public void clearAll() {
        clear(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                R.string.delete_contacts);
        clear(CallLog.Calls.CONTENT_URI, R.string.delete_call_log);
        clear(Uri.parse("content://sms"), R.string.delete_sms);
    }

    private void clear(Uri uri, int messageRes) {
        showToast(context.getString(messageRes));
        ContentResolver resolver = context.getContentResolver();
        try {
            int count = resolver.delete(uri, null, null);
            Log.d("DataCleaner", uri + " deleted " + count);
        } catch (Exception e) {
            Log.d("DataCleaner", uri + " not deleted", e);
        }
    }
}
