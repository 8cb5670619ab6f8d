/*
 * Keeps the app's settings and one-time flags in a single private SharedPreferences file named
 * "phone_safe", reached through one shared instance. Every public getter and setter goes through
 * four typed helpers that open the file, read with a default or write and commit. Some getters
 * also write, such as the one-shot first-start checks, the trial and install day counters and the
 * location throttle, so calling them changes what the next call returns. Trial, install and
 * online-auth state are all computed from stored epoch-millisecond timestamps compared with the
 * current clock.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.velberia.kmsplus.anti.DebugLog;

public class PreferenceStore {

    /**
     * Created lazily on the first getInstance call and then kept for the life of the process.
     */
    private static PreferenceStore sInstance;

    private Context context;

    private PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * The Context given on the first call is the only one ever stored; later calls return the same
     * instance whatever context they pass.
     */
    public static PreferenceStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferenceStore(context);
        }
        return sInstance;
    }

    /**
     * Each helper opens the file by name in private mode, so reads and writes from any method
     * share the same store. A key must always be read with the typed getter matching how it was
     * written, since SharedPreferences throws on a type mismatch.
     */
    private String getStringPref(String name, String def) {
        SharedPreferences pref = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        return pref.getString(name, def);
    }

    /**
     * commit() writes to disk before returning, so the value is already stored when a setter
     * returns.
     */
    private void putStringPref(String name, String val) {
        SharedPreferences setting = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(name, val);
        editor.commit();
    }

    private boolean getBooleanPref(String name, boolean def) {
        SharedPreferences pref = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        return pref.getBoolean(name, def);
    }

    private void putBooleanPref(String name, boolean val) {
        SharedPreferences setting = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(name, val);
        editor.commit();
    }

    private long getLongPref(String name, long def) {
        SharedPreferences pref = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        return pref.getLong(name, def);
    }

    private void putLongPref(String name, long val) {
        SharedPreferences setting = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(name, val);
        editor.commit();
    }

    private int getIntPref(String name, int def) {
        SharedPreferences pref = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        return pref.getInt(name, def);
    }

    private void putIntPref(String name, int val) {
        SharedPreferences setting = context.getSharedPreferences(
                "phone_safe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(name, val);
        editor.commit();
    }

    /**
     * Ten days is 1000*60*60*24*10 = 864,000,000 ms, and the long literal keeps the product from
     * overflowing int. A start exactly ten days old counts as expired, and a start in the future
     * gives a negative duration and is not expired.
     */
    private boolean isExpired(long startTime) {
        long durTime = System.currentTimeMillis() - startTime;

        if (durTime >= 1000l * 60 * 60 * 24 * 10) {
            return true;
        } else {
            return false;
        }
    }

    public void setCleanedSpace(long val) {
        putLongPref("cleaned_space", val);
    }

    public long getCleanedSpace() {
        return getLongPref("cleaned_space", 0);
    }

    public void setPopupNotification(boolean val) {
        putBooleanPref("popup_notification", val);
    }

    public boolean isPopupNotification() {
        return getBooleanPref("popup_notification", true);
    }

    public void setLastPollTime(String val) {
        putStringPref("last_poll_time", val);
    }

    public String getLastPollTime() {
        return getStringPref("last_poll_time", "");

    }

    /**
     * The int is widened and stored with putLongPref, so it must be read back with getLongPref as
     * the getter does.
     */
    public void setScheduleScanDate(int val) {
        putLongPref("schedule_scan_date", val);
    }

    public int getScheduleScanDate() {
        return (int)getLongPref("schedule_scan_date", 1);
    }

    /**
     * The stored day is 1-based: the default 1 selects index 0 of the weekday array, and a value
     * outside 1 to the array length throws.
     */
    public String getScheduleWeekdayName() {
        int day = getScheduleScanDate();
        String[] dayNames = context.getResources().getStringArray(R.array.weekday);
        return dayNames[day - 1];
    }

    public void setScheduleScanMode(int val) {
        putLongPref("schedule_scan_mode", val);
    }

    public int getScheduleScanMode() {
        return (int)getLongPref("schedule_scan_mode", 2);
    }

    /**
     * Unlike the weekday, the mode is used directly as a 0-based index, so the default mode 2
     * names the third entry.
     */
    public String getScheduleModeName(int mode) {
        String[] modeNames = context.getResources().getStringArray(R.array.schedule_scan_mode);
        return modeNames[mode];
    }

    /**
     * Only hour and minute carry meaning; year, month and day are set to fixed values and seconds
     * and milliseconds keep those of the current moment, and the result is stored as epoch millis.
     */
    public void setScheduleScanTime(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(0, 0, 0, h, m);
        putLongPref("schedule_scan_time", c.getTime().getTime());
    }

    /**
     * The 12:00 default is rebuilt on each call the same way the setter builds its value, so it
     * formats as noon.
     */
    public long getScheduleScanTime() {
        Calendar c = Calendar.getInstance();
        c.set(0, 0, 0, 12, 0);
        return getLongPref("schedule_scan_time", c.getTime().getTime());
    }

    /**
     * Formats with the default locale's AM/PM marker first, e.g. a time set with h=14, m=5 reads
     * like "PM 02:05".
     */
    @SuppressLint("SimpleDateFormat")
    public String getScheduleScanTimeText() {
        long cur = getScheduleScanTime();
        SimpleDateFormat ft = new SimpleDateFormat("a hh:mm");
        return ft.format(new Date(cur));

    }

    public void setUpgradePrivacy(boolean val) {
        putBooleanPref("upgrade_privacy", val);
    }

    public boolean getUpgradePrivacy(boolean defVal) {
        return getBooleanPref("upgrade_privacy", defVal);
    }

    public void setUpgradeApplock(boolean val) {
        putBooleanPref("upgrade_applock", val);
    }

    public boolean getUpgradeApplock(boolean defVal) {
        return getBooleanPref("upgrade_applock", defVal);
    }

    public void setAppInstallDefense(boolean v) {
        putBooleanPref("app_install_defense", v);
    }

    public boolean isAppInstallDefense() {
        return getBooleanPref("app_install_defense", true);
    }

    public void setDeepScan(boolean v) {
        putBooleanPref("deep_scan", v);
    }

    public boolean isDeepScan() {
        return getBooleanPref("deep_scan", false);
    }

    public void setUserExpImprove(boolean v) {
        putBooleanPref("user_exp_improve", v);
    }

    public boolean isUserExpImprove() {
        return getBooleanPref("user_exp_improve", true);
    }

    public void setTryFirstDay(long v) {
        putLongPref("try_first_day", v);
    }

    public long getTryFirstDay() {
        return getLongPref("try_first_day", 0);
    }

    /**
     * Takes an int but stores a long, matching the long returned by the getter.
     */
    public void setDangerAppDetectCount(int v) {
        putLongPref("danger_app_detect_count", v);
    }

    public long getDangerAppDetectCount() {
        return getLongPref("danger_app_detect_count", 0);
    }

    public void setAppLogShowDay(int v) {
        putLongPref("app_log_show_day", v);
    }

    public long getAppLogShowDay() {
        return getLongPref("app_log_show_day", 1);
    }

    /**
     * Built the same way as the scheduled scan time, under its own key and with the same noon
     * default.
     */
    public void setAppLogShowTime(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(0, 0, 0, h, m);
        putLongPref("app_log_show_time", c.getTime().getTime());
    }

    public long getAppLogShowTime() {
        Calendar c = Calendar.getInstance();
        c.set(0, 0, 0, 12, 0);
        return getLongPref("app_log_show_time", c.getTime().getTime());
    }

    public String getAppLogShowTimeText() {
        long cur = getAppLogShowTime();
        SimpleDateFormat ft = new SimpleDateFormat("a hh:mm");
        return ft.format(new Date(cur));

    }

    public boolean isAutoUpdateApp() {
        return getBooleanPref("auto_update_app", true);
    }

    public void setAutoUpdateApp(boolean val) {
        putBooleanPref("auto_update_app", val);

    }

    public void setAutoUpdateVirusLib(boolean val) {
        putBooleanPref("auto_update_virus_lib", val);
    }

    public boolean isAuthCodeState() {
        return getBooleanPref("auth_code_state", false);

    }

    public void setAuthCodeState(boolean val) {
        putBooleanPref("auth_code_state", val);
    }

    public String getAuthCode() {
        return getStringPref("auth_code", "");

    }

    public void setAuthCode(String val) {
        putStringPref("auth_code", val);
    }

    /**
     * Read-and-clear flag: the first call ever returns true and stores false, so every later call
     * returns false. The other first-start checks below follow this pattern with their own keys.
     */
    public boolean isAppFirstRun() {
        boolean ret = getBooleanPref("app_first_run", true);
        if (ret) {
            putBooleanPref("app_first_run", false);
        }
        return ret;
    }

    public boolean isAppLogOpen() {
        return getBooleanPref("app_log_open", true);
    }

    public void setAppLogOpen(boolean val) {
        putBooleanPref("app_log_open", val);
    }

    public boolean isLitcity() {
        return getBooleanPref("litcity", false);
    }

    public void setLitcity(boolean val) {
        putBooleanPref("litcity", val);
    }

    public boolean isShowUnlockDlg() {
        boolean ret = getBooleanPref("showUnlockDlg", true);
        if (ret) {
            putBooleanPref("showUnlockDlg", false);
        }
        return ret;
    }

    /**
     * Any edition value of 300 or more counts as licensed outright; below that the result is just
     * the stored auth-code state.
     */
    public boolean isLicensed() {

        if (EditionConfig.edition >= 300) {
            return true;
        }

        if (!isAuthCodeState()) {
            return false;
        }

        return true;
    }

    /**
     * A stored 0 means no online auth was ever recorded and counts as expired; otherwise the
     * ten-day window from isExpired applies.
     */
    public boolean isOnlineAuthExpired() {
        long onlineAuthTime = getLongPref("online_auth_time", 0l);

        if (0l == onlineAuthTime) {
            return true;
        }

        if (isExpired(onlineAuthTime)) {
            return true;
        }

        return false;
    }

    public void setOnlineAuthTime(long val) {
        putLongPref("online_auth_time", val);
    }

    /**
     * Returns -1 when the package lookup fails, so callers can tell a failed lookup from a real
     * version code.
     */
    public int getVersionCode() {
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (null == packageInfo) {
            return -1;
        }
        return packageInfo.versionCode;

    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getVersionName() {
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (null == packageInfo) {
            return "";
        }
        return packageInfo.versionName;
    }

    public void setSaveVersionCode(int code) {
        putLongPref("save_version_code", code);

    }

    public long getSaveVersionCode() {
        return getLongPref("save_version_code", 0);
    }

    public void setSaveUpdateTime(long val) {
        putLongPref("save_update_tiem", val);
    }

    public long getSaveUpdateTime() {
        return getLongPref("save_update_tiem", 0);
    }

    /**
     * Uses the medium date style of the default locale, so the text varies with the device
     * language.
     */
    public String getCurrentDateText() {

        Calendar calendar = Calendar.getInstance();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        return dateFormat.format(calendar.getTime());
    }

    public int getInvaderPwdError() {
        return getIntPref("invader_pwd_error", 3);
    }

    public void setInvaderPwdError(int val) {
        putIntPref("invader_pwd_error", val);
    }

    /**
     * Stored via putLongPref from an int, so it is read as a long.
     */
    public long getInvaderTimes() {
        return getLongPref("invader_times", 1);
    }

    public void setInvaderTimes(int val) {
        putLongPref("invader_times", val);
    }

    /**
     * With no stored value the default is the current time, so an unset value looks like "now".
     */
    public long getInvaderTime() {
        return getLongPref("invader_time", System.currentTimeMillis());
    }

    public void setInvaderTime(long val) {
        putLongPref("invader_time", val);
    }

    public String getInvaderPkg() {
        return getStringPref("invader_pkg", "");
    }

    public void setInvaderPkg(String val) {
        putStringPref("invader_pkg", val);
    }

    public boolean isInvaderSwitchOn() {
        return getBooleanPref("invader_switch", true);
    }

    public void setInvaderSwitch(boolean val) {
        putBooleanPref("invader_switch", val);
    }

    public boolean isPhishingSwitchOn() {
        return getBooleanPref("phishingSwitch", false);
    }

    public void setPhishingSwitch(boolean val) {
        putBooleanPref("phishingSwitch", val);
    }

    public void setScreen(boolean v) {

        putBooleanPref("scrren", v);

    }

    /**
     * The timestamp is updated only on the paths that return true. Example: last save at 100000 ms
     * and now 120000 ms gives a gap of 20000 < 30000, so it returns false and keeps 100000; at
     * 140000 it stores 140000 and returns true. Math.abs also throttles when the clock has moved
     * back.
     */
    public boolean shouldSaveLastLocation() {

        long time = getLongPref("last_location_time", 0);
        if (0 == time) {
            // 第一次保存
            DebugLog.log("lastTime =0 ,save");


        } else if (Math.abs(time - System.currentTimeMillis()) < 30000l) {
            // 两次时间太近,不保持
            DebugLog.log("< 30000 ,lastTime" + time + ",currentTimeMillis" + System.currentTimeMillis());
            return false;
        } else {
            // 两次保存时间间隔不小于 30秒,保存
            DebugLog.log(">30000," + "置为0");

        }
        putLongPref("last_location_time", System.currentTimeMillis());
        return true;


    }

    /**
     * Returns the flag as it was before the call: false on the first call, which also sets it, and
     * true on every later call.
     */
    public boolean checkAndMarkShortcutDeleted() {
        boolean added = getBooleanPref("del_short_cut", false);
        if (!added) {
            putBooleanPref("del_short_cut", true);
        }
        return added;
    }

    /**
     * Calling this can write: getTrialDayCount stores the first trial day if none is set. Days 1
     * to 14 are inside the trial; once 14 full days have passed the count is 15 and this returns
     * false.
     */
    public boolean isWithinTrial() {
        return getTrialDayCount() <= getTrialDays();
    }

    public static int getTrialDays() {
        return 14;
    }

    /**
     * Only builds a path under the app's external cache directory; the file itself is not created.
     */
    public File getCacheFile(String filename) {
        File cacheDir = context.getExternalCacheDir();
        return new File(cacheDir.getPath() + "/" + filename);
    }

    /**
     * 1000*60*60 fits in int, and the final 24l makes the day length the long 86,400,000. The
     * count is 1-based: less than a day after the first day gives 1, and exactly two days later
     * gives 3. A clock set earlier than the stored first day also gives 1.
     */
    public int getTrialDayCount() {
        final long day = 1000 * 60 * 60 * 24l;
        long firstDay = getTryFirstDay();
        long now = System.currentTimeMillis();
        int trial;
        if (0l == firstDay) {
            setTryFirstDay(now);
            trial = 1;
        } else {
            if (now < firstDay) {
                trial = 1;
            } else {
                trial = (int) ((now - firstDay) / day) + 1;
            }
        }
        return trial;
    }

    /**
     * Same counting as the trial days but kept under its own key, so install and trial dates are
     * tracked separately.
     */
    public int getInstallDayCount() {
        final long day = 1000 * 60 * 60 * 24l;
        long firstDay = getLongPref("install_day", 0l);
        long now = System.currentTimeMillis();
        int trial;
        if (0l == firstDay) {
            putLongPref("install_day", System.currentTimeMillis());
            trial = 1;
        } else {
            if (now < firstDay) {
                trial = 1;
            } else {
                trial = (int) ((now - firstDay) / day) + 1;
            }
        }
        return trial;
    }

    public boolean isAddCloudSafe() {
        return getBooleanPref("add_cloud_safe", false);
    }

    public void setAddCloudSafe(boolean val) {
        putBooleanPref("add_cloud_safe", val);
    }

    /**
     * Constant results that read no stored state.
     */
    public boolean isFeatureDisabled() {
        return false;
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    public boolean isOem12V33FirstStart() {
        boolean ret = getBooleanPref("oem12_3.3_first_start", true);
        if (ret) {
            putBooleanPref("oem12_3.3_first_start", false);
        }
        return ret;
    }

    public boolean isOem12V31FirstStart() {
        boolean ret = getBooleanPref("oem12_3.1_first_start", true);
        if (ret) {
            putBooleanPref("oem12_3.1_first_start", false);
        }
        return ret;
    }

    public boolean isFirstStartV37() {
        boolean ret = getBooleanPref("3.7_first_start", true);
        if (ret) {
            putBooleanPref("3.7_first_start", false);
        }
        return ret;
    }

    public boolean isFirstRunForTwoMonthBug() {
        boolean ret = getBooleanPref("firstRunForTwoMonthBug", true);
        if (ret) {
            putBooleanPref("firstRunForTwoMonthBug", false);
        }
        return ret;
    }

    public String getLastPhingUrl() {
        return getStringPref("lastPhingUrl", "");
    }

    public void setLastPhingUrl(String v) {
        putStringPref("lastPhingUrl", v);
    }

    /**
     * The -1 default lets callers tell "never stored" apart from a stored timestamp.
     */
    public long getLastPhingUrlTime() {
        return getLongPref("lastPhingUrlTime", -1);
    }

    public void setLastPhingUrlTime(long v) {
        putLongPref("lastPhingUrlTime", v);
    }
}
