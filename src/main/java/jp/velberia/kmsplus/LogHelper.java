/*
 * Configures log4j to write ERROR level and above to kms/logs/kms_log.log on external storage. The
 * wrapper methods send each message both to log4j and to Logcat.
 */
package jp.velberia.kmsplus;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogHelper {
    public static void initLogger() {
		LogConfigurator configurator = new LogConfigurator();
		File filebase = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+"kms/logs");
		File file = new File(filebase, "kms_log.log");
		// A plain file sitting at the directory path is deleted so that mkdirs can create the
		// directory.
		if(filebase.exists() && !filebase.isDirectory())
			filebase.delete();
		if (!filebase.exists())
			filebase.mkdirs();
		boolean success = file.exists();
		if(!success) {
			try {
			    success = file.createNewFile();
			} catch(Exception ex) {
				ex.printStackTrace();

				android.util.Log.d("Log4j", ex.getMessage());
			}
		}
		// If the log file cannot be created, log4j is left unconfigured instead of being pointed
		// at that path.
		if(!success) return;
		configurator.setFileName(file.getAbsolutePath());
		configurator.setRootLevel(Level.ERROR);
		configurator.setLevel("org.apache", Level.ERROR);
		configurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss} %-5p [%c] %m%n");
		// The log rolls over at 10 MB and keeps five backups.
		configurator.setMaxFileSize(1024 * 1024 * 10);
		configurator.setMaxBackupSize(5);
		configurator.setImmediateFlush(true);
		configurator.setUseLogCatAppender(false);
		configurator.configure();
	}
	
	/**
	 * With the root level at ERROR, the log4j debug call here and the info call in info2 are
	 * filtered out, so only Logcat receives those messages.
	 */
	public static void debug2(String TAG, String msg) {
	    Logger.getLogger(TAG).debug(msg);
	    android.util.Log.d(TAG, msg);
	}
	
	public static void info2(String TAG, String msg) {
	    Logger.getLogger(TAG).info(msg);
	    android.util.Log.i(TAG, msg);
	}
	
	public static void error2(String TAG, String msg) {
	    Logger.getLogger(TAG).error(msg);
	    android.util.Log.e(TAG, msg);
	}
}
