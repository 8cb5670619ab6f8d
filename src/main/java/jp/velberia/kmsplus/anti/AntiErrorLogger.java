package jp.velberia.kmsplus.anti;

import android.util.Log;

public class AntiErrorLogger {
	private static final String TAG = "AntiError";

	public static void log(String message) {
		Log.e(TAG, message);
	}

	public static void logError(String message, Exception e) {
		Log.e(TAG, message, e);
	}
}
