/*
 * Screen for the locate command. It sets the title, command text and explanation for the control
 * screen, asks for fine and coarse location permission on create, and starts a LocateTask when the
 * test button is pressed. Both permission callbacks match on request code 10000 and call the
 * permission check again.
 */
package jp.velberia.kmsplus.burglar;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;

public class BurglarLocationActivity extends BurglarControlActivity {
    private final String tag = "BurglarLocation";
    private LocateTask locateTask;

    @Override
    protected void onTestClicked(View v) {
        locateTask = new LocateTask(this, false, null, false);
        locateTask.execute();
    }

    /**
     * Shared by the permission request and the activity result; the parameter with the same name
     * is compared against this.requestCode.
     */
    private final int requestCode = 10000;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == this.requestCode) {
            AppUtils.checkPermission(getBaseContext(),this, Manifest.permission.ACCESS_FINE_LOCATION,
                    getResources().getString(R.string.splash_location_auth),this.requestCode,this.requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_phone_location_find);
        // The command text starts with Locate, the same word LocateHandleItem sends.
        setCode("Locate" + getString(R.string.burglar_locate));
        setExplain(getString(R.string.location_phone_explain));
        super.onCreate(savedInstanceState);
        AppUtils.checkPermissions(getBaseContext(),this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                getResources().getString(R.string.splash_location_auth),requestCode,requestCode);
    }
    @Override
    public void onRequestPermissionsResult(int triggerType, String [] pemissions, int[] result) {
        Log.d(tag,"callback");
        // Unless AppUtils reports a permanent denial, another checkPermissions call follows for
        // both location permissions.
        if (triggerType == requestCode && !AppUtils.isPermanentlyDenied(this, pemissions, result)) {
            AppUtils.checkPermissions(getBaseContext(),this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                    getResources().getString(R.string.splash_location_auth),requestCode,requestCode);
        }
    }
}
