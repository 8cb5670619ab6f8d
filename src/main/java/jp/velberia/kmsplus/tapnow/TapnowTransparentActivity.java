/*
 * Shows its layout, then finishes at once in onCreate, so it closes as soon as it is launched and
 * leaves only a log line.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

public class TapnowTransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        Log.i("tqtest", "TapnowTransparentActivity");
        finish();
    }

}
