package jp.velberia.kmsplus.clear;

/**
 * The work a PhoneClearMainActivity.CleanTask runs: clean() on the task's thread, stop() from the
 * UI thread to end it early.
 */
public interface CleanWorker {
	void clean();

	void stop();
}
