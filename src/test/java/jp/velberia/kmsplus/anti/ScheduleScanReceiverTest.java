package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.AntiTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.AntiTestSupport.installApp;
import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static jp.velberia.kmsplus.anti.AntiTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScheduleScanReceiverTest {

	@Test
	public void alarmBroadcastScansAndNotifiesTheDangerCount() throws Exception {
		AntiTestSupport.resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		installApp(app, "com.example.bad", writeFile(app.getFilesDir(), "bad.apk", EICAR));
		installApp(app, "com.example.clean", writeFile(app.getFilesDir(), "clean.apk", "clean app"));
		final String scanning = app.getString(R.string.phone_clear_scanning);
		final ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		app.sendBroadcast(new Intent("jp.velberia.kmsplus.schedule_scan").setPackage(app.getPackageName()));

		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Notification n = notifications.getNotification(10);
				return n != null && !scanning.equals(text(n));
			}
		});
		assertEquals("Scheduled scan finished. Dangers found: 1", text(notifications.getNotification(10)));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
