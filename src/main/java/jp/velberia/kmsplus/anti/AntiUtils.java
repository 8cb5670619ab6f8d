package jp.velberia.kmsplus.anti;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Static helpers shared by the features.
 */
public class AntiUtils {
	// ---- main ----

	// ---- anti ----

	// ---- clear ----

	// ---- applock ----

	// ---- block ----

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

	// ---- browser ----

	// ---- push ----

}
