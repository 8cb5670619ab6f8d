package jp.velberia.kmsplus.anti;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.AppUtils;

/**
 * Static helpers shared by the features.
 */
public class AntiUtils {
	// ---- main ----

	// ---- anti ----

	/**
	 * Re-arms a repeating RTC_WAKEUP alarm that broadcasts intent with the given action.
	 */
	public static void setRepeatingAlarm(Context context, String action, long triggerAt, long interval,
			Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(intent).setAction(action), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, pendingIntent);
	}

	public static void cancelAlarm(Context context, String action, Intent intent) {
		AppLogAlarm.cancelAlarm(context, action, new Intent(intent));
	}

	/**
	 * The text after the last '.', or "" when the name has none.
	 */
	public static String getFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean isCloudAllowed(Context context) {
		return AppUtils.isNetworkConnected(context);
	}

	public static boolean isAppForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName())) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * No real-time scan engine ships with the app, so scans run AntiScanManager's local scan.
	 */
	public static boolean isAntiScannerAvailable(Context context) {
		return false;
	}

	public static boolean shouldUseAntiScanner(Context context) {
		return isAntiScannerAvailable(context);
	}

	public static boolean checkProtection(Context context) {
		return isAntiScannerAvailable(context);
	}

	/**
	 * Decodes a drawable resource down-sampled to about width x height pixels.
	 */
	public static Bitmap decodeScaledBitmap(Context context, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	public static String formatString(Context context, int resId, Object... args) {
		return context.getString(resId, args);
	}

	/**
	 * Total RAM in kB (MemTotal of /proc/meminfo), 0 when unreadable.
	 */
	public static long getTotalMemory() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemTotal:")) {
						return Long.parseLong(line.replaceAll("[^0-9]", ""));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	// ---- clear ----

	/**
	 * What an APK file on storage holds, as read by getApkInfo.
	 */
	public static class ApkInfo {
		public Drawable icon;
		public String description;
		public String packageName;
		public long size;
		public String filePath;
	}

	/**
	 * Reads the package, label and icon of an APK file; null when the file is no readable APK.
	 */
	public static ApkInfo getApkInfo(Context context, String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
		if (packageInfo == null || packageInfo.applicationInfo == null) {
			return null;
		}
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		// The archive's own resources give the label and icon.
		appInfo.sourceDir = path;
		appInfo.publicSourceDir = path;
		ApkInfo info = new ApkInfo();
		info.packageName = packageInfo.packageName;
		info.description = appInfo.loadLabel(pm).toString();
		info.icon = appInfo.loadIcon(pm);
		info.size = new File(path).length();
		info.filePath = path;
		return info;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * CPU usage by process name from one run of "top": the column ending in '%' of each process
	 * line, e.g. "3%". Empty when top can't be run.
	 */
	public static HashMap<String, String> getCpuUsageMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "top", "-n", "1" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.trim().split("\\s+");
					for (int i = 0; i < fields.length - 1; i++) {
						if (fields[i].matches("[0-9.]+%")) {
							map.put(fields[fields.length - 1], fields[i]);
							break;
						}
					}
				}
			} finally {
				reader.close();
				process.destroy();
			}
		} catch (IOException e) {
		}
		return map;
	}

	/**
	 * Rounds half up to the given number of decimals: round(3.14159f, 2) is 3.14.
	 */
	public static float round(float value, int digits) {
		return new BigDecimal(Float.toString(value)).setScale(digits, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	// ---- applock ----
	/**
	 * Asks NotificationListener for interruption filter mode (1 all, 2 priority, 3 none).
	 */
	public static void applyInterruptMode(Context context, int mode) {
		if (android.os.Build.VERSION.SDK_INT > 21) {
			context.startService(jp.velberia.kmsplus.NotificationListener.createFilterIntent(context, mode));
		}
	}

	public static void makeCall(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The device contact's display name for a phone number, or null when none matches.
	 */
	public static class ContactNameResolver {
		public String getContactName(Context context, String number) {
			if (TextUtils.isEmpty(number)) {
				return null;
			}
			String name = null;
			android.database.Cursor cursor = context.getContentResolver().query(
					android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, android.net.Uri.encode(number)),
					new String[]{android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
			return name;
		}

		public String resolve(Context context, String number) {
			return getContactName(context, number);
		}
	}

	// ---- block ----
	/**
	 * Keeps only digits and '+', e.g. "090-1234 5678" gives "09012345678".
	 */
	public static String normalizeNumber(String number) {
		return number.replaceAll("[^\\d+]", "");
	}

	/**
	 * Ends the ringing call through the platform: TelecomManager from API 28 (ANSWER_PHONE_CALLS),
	 * the hidden ITelephony.endCall before it. False when the call could not be ended.
	 */
	public static boolean endCall(Context context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 28) {
				return ((android.telecom.TelecomManager) context
						.getSystemService(Context.TELECOM_SERVICE)).endCall();
			}
			java.lang.reflect.Method method = android.telephony.TelephonyManager.class
					.getDeclaredMethod("getITelephony");
			method.setAccessible(true);
			Object telephony = method.invoke(context.getSystemService(Context.TELEPHONY_SERVICE));
			return (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ---- burglar ----

	/**
	 * Texts number, as "prefix#text" when a prefix (Burglar, Response) is given. sent and
	 * delivered, when not null, come back as broadcasts inside this app with the send result.
	 * Returns false when the message could not be handed to the system.
	 */
	public static boolean sendSms(Context context, String number, String text, String prefix,
			Intent sent, Intent delivered) {
		String message = TextUtils.isEmpty(prefix) ? text : prefix + "#" + text;
		try {
			SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(
					SmsManager.getDefaultSmsSubscriptionId());
			ArrayList<String> parts = manager.divideMessage(message);
			ArrayList<PendingIntent> sentIntents = toPendingIntents(context, sent, parts.size());
			ArrayList<PendingIntent> deliveredIntents = toPendingIntents(context, delivered, parts.size());
			manager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveredIntents);
			return true;
		} catch (Exception e) {
			Log.d("AntiUtils", "sms not sent to " + number, e);
			return false;
		}
	}

	public static boolean sendSms(Context context, String number, String text, String prefix) {
		return sendSms(context, number, text, prefix, null, null);
	}

	private static ArrayList<PendingIntent> toPendingIntents(Context context, Intent intent, int count) {
		if (intent == null) {
			return null;
		}
		intent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
		for (int i = 0; i < count; i++) {
			intents.add(pendingIntent);
		}
		return intents;
	}

	/**
	 * A sender's number as people type it here: no spaces or dashes, +81 written as 0.
	 */
	public static String formatNumber(String number) {
		String formatted = number.replace(" ", "").replace("-", "");
		if (formatted.startsWith("+81")) {
			formatted = "0" + formatted.substring(3);
		}
		return formatted;
	}

	/**
	 * The number without its trunk 0 or +, so that one number held in different forms matches by
	 * substring (9012345678 in 09012345678 and +819012345678).
	 */
	public static String normalizePhoneNumber(String number) {
		return formatNumber(number).replaceFirst("^[+0]+", "");
	}

	public static boolean matchesCommand(String word, String command) {
		return word.equalsIgnoreCase(command);
	}

	// ---- traffic ----
	/**
	 * On a small screen the traffic chart gets a screen of its own instead of being drawn inline.
	 */
	public static boolean isChartAvailable(Context context) {
		return isSmallScreen(context);
	}

	public static boolean isSmallScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	// ---- browser ----

	// ---- push ----

	public static boolean isNetworkAvailable(android.content.Context context) {
		return jp.velberia.kmsplus.AppUtils.isNetworkConnected(context);
	}

}
