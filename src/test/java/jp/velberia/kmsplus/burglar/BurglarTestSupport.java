package jp.velberia.kmsplus.burglar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.concurrent.Callable;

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
