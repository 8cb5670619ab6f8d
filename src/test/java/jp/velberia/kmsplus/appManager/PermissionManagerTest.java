package jp.velberia.kmsplus.appManager;

import static jp.velberia.kmsplus.clear.ClearTestSupport.installApp;
import static jp.velberia.kmsplus.clear.ClearTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.clear.ClearTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	@Before
	public void setUp() throws Exception {
		ClearTestSupport.reset();
		installApp("com.example.map", "Map", false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
		installApp("com.example.chat", "Chat", false, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		installApp("com.example.dialer", "Dialer", true, Manifest.permission.READ_CONTACTS);
	}

	private static ListView scan(final PermissionActivityX activity) throws Exception {
		final TextView title = (TextView) activity.findViewById(R.id.layout_permission_manager_textview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().equals("Apps using each kind of permission");
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.layout_permission_manager_listview);
		shadowOf(list).populateItems();
		return list;
	}

	private static String count(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_desc)).getText().toString();
	}

	@Test
	public void unpaidShowsTheGroupsGreyedWithThePurchaseDialog() throws Exception {
		PermissionActivityX activity = Robolectric.buildActivity(PermissionActivityX.class).setup().get();
		ListView list = scan(activity);
		assertEquals(8, list.getCount());
		assertEquals("1", count(list, 0));
		assertEquals("2", count(list, 5));
		assertEquals("0", count(list, 7));
		assertFalse(list.isEnabled());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void paidGroupOpensItsAppsAndAnAppOpensItsDetails() throws Exception {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setUpgradePrivacy(true);
		PermissionActivityX activity = Robolectric.buildActivity(PermissionActivityX.class).setup().get();
		ListView list = scan(activity);
		assertTrue(list.isEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		list.performItemClick(list.getChildAt(5), 5, 5);
		ShadowActivity.IntentForResult group = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(6, group.requestCode);
		assertEquals(Arrays.asList("com.example.map", "com.example.chat"), group.intent.getStringArrayListExtra("pkgs"));

		PermissionActivity apps = Robolectric.buildActivity(PermissionActivity.class, group.intent).setup().get();
		ListView appList = (ListView) apps.findViewById(R.id.lv_activity_permission);
		assertEquals("Chat", ((Map<?, ?>) appList.getItemAtPosition(0)).get("name"));
		assertEquals("Map", ((Map<?, ?>) appList.getItemAtPosition(1)).get("name"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_contacts_intro),
				((TextView) apps.findViewById(R.id.tv_introduce)).getText().toString());
		appList.performItemClick(null, 0, 0);
		Intent details = shadowOf(apps).getNextStartedActivityForResult().intent;
		assertEquals("package:com.example.chat", details.getDataString());
	}

	@Test
	public void groupWithNoAppsOpensNothing() throws Exception {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setUpgradePrivacy(true);
		PermissionActivityX activity = Robolectric.buildActivity(PermissionActivityX.class).setup().get();
		ListView list = scan(activity);
		list.performItemClick(list.getChildAt(7), 7, 7);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
