package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BurglarControlScreensTest {

	@Before
	public void setUp() {
		BurglarTestSupport.grantAll();
		BurglarTestSupport.setLocation();
	}

	/** The Locate code screen's Test button finds the phone. */
	@Test
	public void locateTestButtonShowsCoordinates() throws Exception {
		BurglarLocationActivity activity = Robolectric.buildActivity(BurglarLocationActivity.class).setup().get();
		TextView code = (TextView) activity.findViewById(R.id.layout_phone_burglar_code);
		assertEquals("Locate#(anti-theft password)", code.getText().toString());

		activity.findViewById(R.id.layout_phone_burglar_test_button).performClick();
		BurglarTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String toast = ShadowToast.getTextOfLatestToast();
				return toast != null && toast.contains(BurglarTestSupport.LONGITUDE);
			}
		});
		assertEquals("Latitude:35.6, Longitude:139.7", ShadowToast.getTextOfLatestToast());
	}

	/** The Destroy code screen shows its code and warning. */
	@Test
	public void deleteDataScreenShowsDestroyCode() {
		BurglarDeletePhoneDataActivity activity = Robolectric.buildActivity(BurglarDeletePhoneDataActivity.class)
				.setup().get();
		TextView code = (TextView) activity.findViewById(R.id.layout_phone_burglar_code);
		assertEquals("Destroy#(anti-theft password)", code.getText().toString());
		TextView attention = (TextView) activity.findViewById(R.id.layout_phone_burglar_attention);
		assertEquals(activity.getString(R.string.delete_data_attion), attention.getText().toString());
	}

	/**
	 * The controller texts Burglar#Locate#pwd, and a Locate reply shows success with the
	 * coordinates; a tap then opens the map link.
	 */
	@Test
	public void controllerSendsCommandAndShowsLocateReply() throws Exception {
		BurglarTestSupport.phone("08055556666");
		final BurglarHandleActivity activity = Robolectric.buildActivity(BurglarHandleActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.burglar_handle_safe_phone)).setText("09012345678");
		((EditText) activity.findViewById(R.id.burglar_handle_password)).setText("secret1");
		ListView list = (ListView) activity.findViewById(R.id.burglar_handle_listview);
		final android.view.View locateRow = list.getAdapter().getView(2, null, list);
		((CheckBox) locateRow.findViewById(R.id.layout_burglar_handle_listview_item_checkbox)).setChecked(true);

		activity.findViewById(R.id.burglar_handle_startbutton).performClick();
		BurglarTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BurglarTestSupport.lastSms() != null;
			}
		});
		assertEquals("09012345678: Burglar#Locate#secret1", BurglarTestSupport.lastSms());

		BurglarTestSupport.receiveSms("+819012345678", "Response#Locate#2#35.6#139.7");
		final TextView detail = (TextView) locateRow.findViewById(R.id.layout_burglar_handle_listview_item_detail);
		BurglarTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.getText().toString().startsWith(activity.getString(R.string.handle_succeed));
			}
		});
		assertTrue(detail.getText().toString().endsWith("(Latitude:35.6 Longitude:139.7)"));

		locateRow.performClick();
		Intent map = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("https://ditu.google.com/?q=35.6,139.7", map.getDataString());
	}
}
