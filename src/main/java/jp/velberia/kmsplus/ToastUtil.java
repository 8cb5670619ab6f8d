/*
 * Shows messages through one shared toast whose time on screen is cut short by a delayed cancel
 * task on a shared Handler.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 */
	private static Handler handler = new Handler();
	private static Toast toast;
	// ----------------------------------------------------------------------------------
	private static Runnable cancelToastTask = new Runnable() {
		@Override
		public void run() {
			toast.cancel();
		}
	};

	// ----------------------------------------------------------------------------------
	public static void showToastRes(Context context, int showTextRes, int length) {
		String showText = context.getResources().getString(showTextRes);
		showToast(context, showText, length);

	}

	// ----------------------------------------------------------------------------------
	public static void showToast(Context context, String showText, int length) {
		// Dropping the pending cancel means the toast hides length milliseconds after the latest
		// call, not an earlier one; with length 1000 it goes 1 s after the last show. It is built
		// with LENGTH_SHORT, so length can only shorten the display.
		handler.removeCallbacks(cancelToastTask);
		if (toast != null) {
			toast.setText(showText);
		} else {
			toast = Toast.makeText(context, showText, Toast.LENGTH_SHORT);
		}
		handler.postDelayed(cancelToastTask, length);
		toast.show();
	}
}
