/*
 * Wipes phone data in the background while reporting through one reused toast. onPreExecute shows
 * a start message. doInBackground runs DataCleaner.clearAll, whose progress messages travel
 * through the progressText field and publishProgress to onProgressUpdate. onPostExecute shows the
 * finish message. The raw AsyncTask overrides only cast their arguments and forward them to the
 * typed helper methods.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

public class DeletePhoneDataTask extends AsyncTask {
    private Toast toast = null;
    private String progressText = "";
    private DataCleaner wiper = null;

    public DeletePhoneDataTask(Context context) {
        // A single toast is reused, so each setText replaces whatever message is currently
        // showing.
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        // DataCleaner's showToast is redirected: the message is stored and publishProgress is
        // called, so the toast is only updated on the UI thread in onProgressUpdate.
        wiper = new DataCleaner(context) {
            @Override
            public void showToast(String message) {
                progressText = message;
                publishProgress(new Void[0]);
            }
        };
    }


    protected Void wipeData(Void... params) {
        wiper.clearAll();
        return null;
    }

    protected void showFinished(Void result) {
        super.onPostExecute(result);
        toast.setText(R.string.finish_delete_phone_data);
        toast.show();
    }

    protected void showProgress(Void... values) {
        super.onProgressUpdate(values);
        toast.setText(progressText);
        toast.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return wipeData((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showFinished((Void) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        toast.setText(R.string.start_delete_phone_data);
        toast.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showProgress((Void[]) values);
    }
}
