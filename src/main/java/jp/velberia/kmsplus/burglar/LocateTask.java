/*
 * Looks up the device position off the UI thread with LocationHelper, then either texts it or
 * opens it in a map. With sendSms false, the context must be an Activity: a cancellable progress
 * dialog is shown, and a successful result opens a map link when Google Play services are
 * available. With sendSms true, only a toast is shown, and the result goes by SMS to the
 * recipient, plus a "Locate#2#lat#lng" reply when notifyOwner is set. Cancelling the dialog only
 * sets the cancelled flag, so the lookup still runs and its result is dropped.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.anti.AntiUtils;

public class LocateTask extends AsyncTask {
    private final String tag = "BurglarLocationPhone";
    /**
     * Chooses between the SMS path and the interactive path, both at start-up and when the result
     * arrives.
     */
    boolean sendSms = false;

    private String recipient = null;
    private Context context = null;
    private LocationHelper locator = null;
    private Toast toast = null;
    private Dialog progressDialog = null;
    /**
     * Set from the dialog's cancel button and checked only in showResult, after the background
     * lookup has finished.
     */
    protected boolean cancelled = false;
    private boolean notifyOwner;

    /**
     * Runs on the background thread; its Coordinates go unchanged to onPostExecute.
     */
    protected LocationHelper.Coordinates locate(Void... params) {
        Log.d(tag, "doInBackground");
        return locator.getLocation();
    }

    public void markCancelled() {
        cancelled = true;
    }

    public LocateTask(Context context, boolean sendSms, String phone, boolean notifyOwner) {
        this.sendSms = sendSms;
        this.recipient = phone;
        this.context = context;
        this.notifyOwner = notifyOwner;
        this.locator = new LocationHelper(context);
        this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    protected void showResult(LocationHelper.Coordinates coordinates) {
        super.onPostExecute(coordinates);
        Log.d(tag, "onPostExecute");
        // The dialog is closed before the cancelled check, so it never stays open even when the
        // result is discarded.
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (cancelled) {
            return;
        }

        // An empty latitude or longitude counts as a failure: a toast is shown, and no SMS is sent
        // and no map is opened.
        if (TextUtils.isEmpty(coordinates.latitude) || TextUtils.isEmpty(coordinates.longitude)) {
            toast.setText(R.string.locate_phone_failed);
            toast.show();
            Log.d(tag, "定位locate_phone_failed");
            return;
        }

        String locationMessage = String.format("%s:%s, %s:%s",
                context.getString(R.string.latitude), coordinates.latitude,
                context.getString(R.string.longitude), coordinates.longitude);
        toast.setText(locationMessage);
        toast.show();
        // Raw coordinate strings form the query; for example, latitude 35.68 and longitude 139.76
        // give q=35.68,139.76.
        String link = String.format("https://ditu.google.com/?q=%s,%s", coordinates.latitude, coordinates.longitude);
        // The SMS path needs a non-null recipient and returns before the map code, so the map is
        // never opened on this path.
        if (sendSms && recipient != null) {
            Log.d(tag, "send ms");
            AntiUtils.sendSms(context, recipient, context.getString(R.string.burglared_phone_location) + ":" + link, "");
            if (notifyOwner) {
                // The reply reads, for example, "Locate#2#35.68#139.76", matching the "code#2"
                // pattern that BurglarHandler uses for its other replies.
                Log.d(tag, String.format("%s#%d#%s#%s", "Locate", 2, coordinates.latitude, coordinates.longitude));
                String response = String.format("%s#%d#%s#%s", "Locate", 2, coordinates.latitude, coordinates.longitude);
                AntiUtils.sendSms(context, recipient, response, "Response");
            }
            return;
        }

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The map view is opened only when Play services reports SUCCESS; any other status is just
        // logged. FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
        if (ConnectionResult.SUCCESS == availability.isGooglePlayServicesAvailable(context)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Log.d(tag, "google play service is not available");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return locate();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((LocationHelper.Coordinates) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(tag, "onPreExecute");
        // The cast means the interactive path requires an Activity context; any other context
        // throws ClassCastException here.
        if (!sendSms) {
            progressDialog = DialogUtils.createProgressDialog((Activity) context, R.string.start_locate_phone, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    LocateTask.this.markCancelled();
                }
            });
            progressDialog.show();
        } else {
            Log.d(tag, "no show ");
            toast.setText(R.string.start_locate_phone);
            toast.show();
        }
    }
}
