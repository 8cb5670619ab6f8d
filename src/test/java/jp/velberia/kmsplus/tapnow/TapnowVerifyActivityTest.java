package jp.velberia.kmsplus.tapnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.NewMainActivity;

/** The payment gate, against the unpaid stand-in of the payment service. */
@RunWith(RobolectricTestRunner.class)
public class TapnowVerifyActivityTest {

	@After
	public void tearDown() {
		PayVerifier.setPaid(false);
	}

	private static void waitForMain(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void unpaidOffersTheBuyDialogAndPayingFailsOnTheStandIn() throws Exception {
		TapnowVerifyActivity gate = Robolectric.buildActivity(TapnowVerifyActivity.class).setup()
				.windowFocusChanged(true).get();
		waitForMain(500);
		Dialog buy = ShadowDialog.getLatestDialog();
		assertTrue(buy instanceof BuyDialog);
		buy.findViewById(R.id.dialog_oem4_buy_btn_ok).performClick();
		waitForMain(500);
		assertEquals("The payment failed", ShadowToast.getTextOfLatestToast());
		assertTrue(gate.isFinishing());
		assertFalse(PrefsHelper.getInstance(gate).getBoolean("hasVerify", true));
	}

	@Test
	public void paidOpensTheHomeScreen() throws Exception {
		PayVerifier.setPaid(true);
		TapnowVerifyActivity gate = Robolectric.buildActivity(TapnowVerifyActivity.class).setup()
				.windowFocusChanged(true).get();
		waitForMain(500);
		assertEquals(NewMainActivity.class.getName(),
				shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PrefsHelper.getInstance(gate).getBoolean("hasVerify", false));
		assertTrue(gate.isFinishing());
	}
}
