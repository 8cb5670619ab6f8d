/*
 * Shows a system overlay alert that names one app as dangerous and offers to uninstall it; the
 * package name comes from the "packageName" extra of the starting intent. The dialog is built on a
 * custom inflated view with a one-row list and two buttons, and the activity finishes when either
 * button is pressed, when the dialog is dismissed, or when the activity stops. Without overlay
 * permission it logs and returns without showing anything.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.ScreenTracker;
import jp.velberia.kmsplus.StatusLabel;

public class DangerAppDialog extends Activity {
    private final String logTag = "DangerAppDialog";
    /**
     * Shared by the button listeners and onStop, which cancel or dismiss it.
     */
    private AlertDialog dialog;

    /**
     * On NameNotFoundException the map holds only the package name but is still added, so row 0
     * always exists.
     */
    private void addAppInfo(String packageName, ArrayList<HashMap<String, Object>> list) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            ApplicationInfo applicationInfo = null;
            applicationInfo = this.getPackageManager().getApplicationInfo(packageName, 0);
            map.put("AppIcon", this.getPackageManager().getApplicationIcon(applicationInfo));
            map.put("PackageName", packageName);
            map.put("AppName", this.getPackageManager().getApplicationLabel(applicationInfo).toString());
            map.put("State", new StatusLabel(getString(R.string.app_danger), ContextCompat.getColor(this, R.color.danger)));
        } catch (NameNotFoundException e) {
            map.put("PackageName", packageName);
            e.printStackTrace();
        }

        list.add(map);
        return;
    }

    /**
     * Builds a one-row adapter for the package, inflates the dialog view, wires both buttons, sets
     * the overlay window type, then shows the dialog.
     */
    public void showDangerDialog(String packageName) {
        if (!AppUtils.canDrawOverlays(this)) {
            Log.d(logTag, "danger dialog: no overlay permission");
            return;
        }

        ArrayList<HashMap<String, Object>> listitem = new ArrayList<HashMap<String, Object>>();
        addAppInfo(packageName, listitem);
        SimpleAdapter adapter = new SimpleAdapter(
                getBaseContext(),
                listitem,
                R.layout.layout_limage_mtext_rtext,
                new String[] { "AppIcon", "AppName", "State" }, new int[] {
                R.id.layout_limage_mtext_rtext_limage,
                R.id.layout_limage_mtext_rtext_mtext,
                R.id.layout_limage_mtext_rtext_rtext }
        );
        adapter.setViewBinder(new ListViewBinder());

        // Inflated with no parent; the buttons are looked up on this view rather than taken from
        // the builder.
        View v = getLayoutInflater().inflate(R.layout.activity_denger_dialog, null);
        ListView listView = (ListView)v.findViewById(R.id.danger_dialog_listview);
        listView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Button nb = (Button) v.findViewById(R.id.negative_button);
        nb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                DangerAppDialog.this.finish();
            }

        });
        Button pb = (Button) v.findViewById(R.id.positive_button);
        pb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the package name back from row 0 of the dialog's list; addAppInfo always
                // adds that row, even when the package lookup fails.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> app = (HashMap<String, Object>) ((ListView) dialog
                        .findViewById(R.id.danger_dialog_listview))
                        .getItemAtPosition(0);
                Uri packageURI = Uri.fromParts("package", (String) app.get("PackageName"), null);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                // Starts the uninstall screen in a new task, because this activity finishes
                // straight after.
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstallIntent);
                dialog.cancel();
                DangerAppDialog.this.finish();
            }

        });

        this.dialog = builder.create();

        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setCanceledOnTouchOutside(false);
        // Every way of closing the dialog also finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                DangerAppDialog.this.finish();
            }
        });
        dialog.show();
        // Set after show(), once the dialog has built its own layout, so this view replaces that
        // content.
        dialog.getWindow().setContentView(v);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent i = getIntent();
        // The extra is read here and passed straight on to showDangerDialog.
        String packageName = i.getStringExtra("packageName");

        showDangerDialog(packageName);
    }

    @Override
    protected void onPause() {
        ScreenTracker.getInstance().trackPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        ScreenTracker.getInstance().trackResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        ScreenTracker.getInstance().trackStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        ScreenTracker.getInstance().trackStop(this);
        super.onStop();
        // Dismisses the dialog and finishes, so the overlay does not stay on screen after the
        // activity leaves the foreground.
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }
        finish();
    }
}
