/*
 * Reuses the BurglarControlActivity screen for SIM-change SMS notification, with its own title and
 * explanation and with the test button hidden.
 */
package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import android.view.View;

import com.ikingsoftjp.mguardprooem12.R;

public class BurglarSimNotifyActivity extends BurglarControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_phone_sms_notify);
		setExplain(getString(R.string.burglar_phone_sms_notify_explain));
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate so that the button exists in the inflated layout.
		findViewById(R.id.layout_phone_burglar_test_button).setVisibility(View.GONE);
	}

}
