/*
 * Logs an uncaught exception's stack trace, then either opens a bug report screen on a debuggable
 * install or schedules the main activity to relaunch on any other install, and finally kills its
 * own process. handleException returns true on every path, so uncaughtException treats each crash
 * as handled here. The reporting, termination and debuggable checks are protected so a subclass
 * can replace them.
 */
package jp.velberia.kmsplus.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NewMainActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	protected Context context;

	public CrashHandler(Context context) {
		this.context = context;
	}

	private boolean handleException(Throwable throwable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		LogHelper.error2("crash", result.toString());

		// Debuggability is read from the installed package's flags, so the same code chooses the
		// bug screen or the relaunch path depending on how the package was built.
		if (isDebuggable()) {
			reportCrash(throwable);
		} else {
			restartApp();
		}

		// Termination runs after either path; the alarm set by restartApp is held by AlarmManager,
		// so it still fires after this process is gone.
		terminateProcess();
		return true;
	}

	private void restartApp() {
		final Intent intent = new Intent(context, NewMainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP with now + 1000 ms fires about one second later, waking the device if needed.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
	}

	protected void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	protected void reportCrash(Throwable throwable) {
		if (throwable == null) return;

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		System.err.println(result);

		Intent intent = new Intent(context, BugActivity.class);
		intent.putExtra("bug.message", result.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	protected boolean isDebuggable() {
		boolean debuggable = false;

		final PackageManager pm = context.getPackageManager();
		try {
			final ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch(PackageManager.NameNotFoundException e) {
			debuggable = false;
		} finally {
			// A missing package entry leaves debuggable false, so an unknown state takes the
			// relaunch path.
			return debuggable;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (!handleException(throwable)) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, throwable);
		}
	}
}
