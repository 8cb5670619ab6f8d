package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.core.MySmsReceiver;

/**
 * Shared set-up of the anti-theft tests: permissions, a known location, the last SMS sent.
 */
class BurglarTestSupport {
	static final String LATITUDE = "35.6";
	static final String LONGITUDE = "139.7";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone: SMS capable, with every permission the feature asks for. */
	static void grantAll() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		ShadowSmsManager.setDefaultSmsSubscriptionId(1);
		shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
				Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	static void setLocation() {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(LATITUDE));
		location.setLongitude(Double.parseDouble(LONGITUDE));
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Text and number of the last SMS sent, as "number: text"; null when none. */
	static String lastSms() {
		ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
		ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
		if (params == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (String part : params.getParts()) {
			text.append(part);
		}
		return params.getDestinationAddress() + ": " + text;
	}

	/** A phone with a ready SIM, where every access the anti-theft screens ask for is given. */
	static void phone(String lineNumber) {
		grantAll();
		setLocation();
		ShadowSettings.setCanDrawOverlays(true);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settingsApp());
		UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
				.newBuilder().setPackageName(app().getPackageName()).setFirstTimeStamp(1).setLastTimeStamp(2).build());
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number(lineNumber);
	}

	private static ResolveInfo settingsApp() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "UsageAccessSettings";
		return info;
	}

	/** An incoming SMS as the system broadcasts it: one 3GPP PDU, UCS-2 body. */
	static Intent smsReceived(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		String digits = from.replace("+", "");
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] { 0x62, 0x10, 0x51, 0x21, 0x43, 0x00, 0x00 });
		byte[] text = body.getBytes("UTF-16BE");
		pdu.write(text.length);
		pdu.write(text);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}

	/** Hands an incoming SMS to the anti-theft receiver the way PhoneSafeService registers it. */
	static void receiveSms(String from, String body) throws Exception {
		MySmsReceiver receiver = new MySmsReceiver();
		receiver.addListener(new BurglarSmsReceiver());
		app().registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
				Context.RECEIVER_EXPORTED);
		app().sendOrderedBroadcast(smsReceived(from, body), null);
		shadowOf(Looper.getMainLooper()).idle();
		app().unregisterReceiver(receiver);
	}

	/** Runs the main looper until the condition holds; background tasks run meanwhile. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
