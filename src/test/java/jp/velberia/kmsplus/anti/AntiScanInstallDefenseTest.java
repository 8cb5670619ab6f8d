package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.AntiTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.AntiTestSupport.installApp;
import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static jp.velberia.kmsplus.anti.AntiTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AntiScanInstallDefenseTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AntiTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// PhoneSafeService registers the PACKAGE_ADDED receiver
		Robolectric.buildService(PhoneSafeService.class).create();
	}

	private void install(String packageName, String content) throws Exception {
		installApp(app, packageName, writeFile(app.getFilesDir(), packageName + ".apk", content));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
	}

	/** The defenselog states, in row order, once count rows are there. */
	private String states(final int count) throws Exception {
		final StringBuilder states = new StringBuilder();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				states.setLength(0);
				SQLiteDatabase db = new ScanDbHelper(app, "anti_scan_db", null, 2).getReadableDatabase();
				Cursor c = db.query("defenselog", new String[]{"packagename", "sate"}, null, null, null, null, "id");
				while (c.moveToNext()) {
					states.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
				}
				int rows = c.getCount();
				c.close();
				db.close();
				return rows == count;
			}
		});
		return states.toString().trim();
	}

	@Test
	public void listedInstallIsLoggedAndOffersUninstall() throws Exception {
		install("com.example.bad", EICAR);
		assertEquals("com.example.bad=3", states(1));

		// the dialog is started by a broadcast sent after the row is written
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(app).getNextStartedActivity()) != null;
			}
		});
		Intent dialog = started[0];
		assertEquals(DangerAppDialog.class.getName(), dialog.getComponent().getClassName());
		ShadowSettings.setCanDrawOverlays(true);
		DangerAppDialog activity = Robolectric.buildActivity(DangerAppDialog.class, dialog).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.findViewById(R.id.positive_button).performClick();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.bad", uninstall.getDataString());
	}

	@Test
	public void cleanInstallNotifiesSafeAndDefenseOffSkipsTheScan() throws Exception {
		install("com.example.clean", "clean app");
		assertEquals("com.example.clean=2", states(1));
		// besides PhoneSafeService's own notice
		String notices = "";
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			notices += n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ";";
		}
		assertTrue(notices, notices.contains("Installed: com.example.clean/Scan result: Safe;"));

		PreferenceStore.getInstance(app).setAppInstallDefense(false);
		install("com.example.other", EICAR);
		Thread.sleep(300);
		assertEquals("com.example.clean=2", states(1));
	}

	@Test
	public void installIsScannedWhileANetworkIsGoneFromTheList() throws Exception {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.clearAllNetworks();
		connectivity.addNetwork(ShadowNetwork.newInstance(0), null);
		connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		install("com.example.clean", "clean app");
		assertEquals("com.example.clean=2", states(1));
	}
}
