package jp.velberia.kmsplus.anti;

import android.util.Log;

public class DebugLog {
	public static void log(String message) {
		Log.d("Debug", message);
	}
}
