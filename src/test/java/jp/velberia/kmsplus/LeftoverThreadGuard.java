package jp.velberia.kmsplus;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * AppContext installs CrashHandler, which ends the process, as the default handler of uncaught
 * exceptions. Worker threads a finished test left behind must not end the whole test run, so the
 * handler is taken away after each test (the next test's AppContext installs it again), and each
 * thread still alive then gets a handler of its own that only prints, which the next test's
 * default handler doesn't override.
 */
public class LeftoverThreadGuard extends RunListener {
	@Override
	public void testFinished(Description description) {
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread != Thread.currentThread()) {
				thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
			}
		}
	}
}
