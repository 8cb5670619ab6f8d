package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The other version's account sign-in, against the refusing sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BurglarLoginActivityTest {

	@Test
	public void signInScreenChecksInputAndTheServiceRefuses() {
		BurglarLoginActivity login = Robolectric.buildActivity(BurglarLoginActivity.class).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.burglarName)).setText("not-an-address");
		login.findViewById(R.id.burglarOkButton).performClick();
		assertEquals("Enter a valid e-mail address", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.burglarName)).setText("owner@example.com");
		login.findViewById(R.id.burglarVerifyCodeButton).performClick();
		assertEquals("The service is not available", ShadowToast.getTextOfLatestToast());
	}
}
