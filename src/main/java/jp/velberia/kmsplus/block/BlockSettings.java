package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.SharedPreferences;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * The block settings, kept in the "phone_block" preferences. Segment 1 is the normal period and
 * segment 2 the block-time period; each has its own rule mode and custom-mode options.
 */
public class BlockSettings {
	private static BlockSettings instance;
	private SharedPreferences prefs;

	/**
	 * A time of day, as set in the block-time window.
	 */
	public static class BlockTime {
		public int hour;
		public int minute;

		public BlockTime(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		/** Seconds since midnight. */
		public long getSeconds() {
			return hour * 60 * 60 + minute * 60;
		}
	}

	private BlockSettings(Context context) {
		prefs = context.getSharedPreferences("phone_block", Context.MODE_PRIVATE);
	}

	public static BlockSettings getInstance(Context context) {
		if (null == instance) {
			instance = new BlockSettings(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The text of a contact's block mode (phone_block_mode: calls and SMS, calls, SMS).
	 */
	public static String getModeName(Context context, int mode) {
		return context.getResources().getStringArray(R.array.phone_block_mode)[mode];
	}

	public static String getModeText(Context context, int mode) {
		return getModeName(context, mode);
	}

	private void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public boolean isBlockingEnabled() {
		return prefs.getBoolean("block_enabled", true);
	}

	public boolean isBlockEnabled() {
		return isBlockingEnabled();
	}

	public void setBlockingEnabled(boolean enabled) {
		putBoolean("block_enabled", enabled);
	}

	public boolean isNotificationEnabled() {
		return prefs.getBoolean("notification", true);
	}

	public void setNotificationEnabled(boolean enabled) {
		putBoolean("notification", enabled);
	}

	/**
	 * 0 block list, 1 allow list only, 2 block list and unknown numbers, 3 everything, 4 custom.
	 */
	public int getRuleMode(int segment) {
		return prefs.getInt("rule_mode_" + segment, 0);
	}

	public void setRuleMode(int segment, int mode) {
		prefs.edit().putInt("rule_mode_" + segment, mode).apply();
	}

	public boolean isBlockTimeEnabled() {
		return prefs.getBoolean("block_time", false);
	}

	public void setBlockTimeEnabled(boolean enabled) {
		putBoolean("block_time", enabled);
	}

	public BlockTime getStartTime() {
		return new BlockTime(prefs.getInt("start_hour", 22), prefs.getInt("start_minute", 0));
	}

	public BlockTime getEndTime() {
		return new BlockTime(prefs.getInt("end_hour", 7), prefs.getInt("end_minute", 0));
	}

	public void setStartTime(int hour, int minute) {
		prefs.edit().putInt("start_hour", hour).putInt("start_minute", minute).apply();
	}

	public void setEndTime(int hour, int minute) {
		prefs.edit().putInt("end_hour", hour).putInt("end_minute", minute).apply();
	}

	public boolean isKeywordFilterEnabled() {
		return prefs.getBoolean("keyword_filter", true);
	}

	public void setKeywordFilterEnabled(boolean enabled) {
		putBoolean("keyword_filter", enabled);
	}

	/** Custom mode: numbers in the block list are blocked. */
	public boolean isRuleEnabled(int segment) {
		return isCustomModeOption0(segment);
	}

	/** Custom mode: numbers in the allow list are let through. */
	public boolean isWhitelistRule(int segment) {
		return isCustomModeOption1(segment);
	}

	public boolean isSmsBlockedForContacts(int segment) {
		return isCustomModeOption2(segment);
	}

	public boolean isCallBlockedForContacts(int segment) {
		return isCustomModeOption3(segment);
	}

	public boolean isSmsBlockedForStrangers(int segment) {
		return isCustomModeOption4(segment);
	}

	public boolean isCallBlockedForStrangers(int segment) {
		return isCustomModeOption5(segment);
	}

	public boolean isBlockUnknownCalls() {
		return prefs.getBoolean("block_unknown_calls", false);
	}

	public boolean isBlockHiddenCalls() {
		return prefs.getBoolean("block_hidden_calls", false);
	}

	/**
	 * The six options of custom_block_mode: block list, allow list, contacts' SMS, contacts'
	 * calls, strangers' SMS, strangers' calls. Only the two list options start on.
	 */
	private boolean getCustomOption(int option, int segment) {
		return prefs.getBoolean("custom_" + option + "_" + segment, option < 2);
	}

	private void setCustomOption(int option, int segment, boolean on) {
		putBoolean("custom_" + option + "_" + segment, on);
	}

	public boolean isCustomModeOption0(int segment) {
		return getCustomOption(0, segment);
	}

	public boolean isCustomModeOption1(int segment) {
		return getCustomOption(1, segment);
	}

	public boolean isCustomModeOption2(int segment) {
		return getCustomOption(2, segment);
	}

	public boolean isCustomModeOption3(int segment) {
		return getCustomOption(3, segment);
	}

	public boolean isCustomModeOption4(int segment) {
		return getCustomOption(4, segment);
	}

	public boolean isCustomModeOption5(int segment) {
		return getCustomOption(5, segment);
	}

	public void setCustomModeOption0(int segment, boolean on) {
		setCustomOption(0, segment, on);
	}

	public void setCustomModeOption1(int segment, boolean on) {
		setCustomOption(1, segment, on);
	}

	public void setCustomModeOption2(int segment, boolean on) {
		setCustomOption(2, segment, on);
	}

	public void setCustomModeOption3(int segment, boolean on) {
		setCustomOption(3, segment, on);
	}

	public void setCustomModeOption4(int segment, boolean on) {
		setCustomOption(4, segment, on);
	}

	public void setCustomModeOption5(int segment, boolean on) {
		setCustomOption(5, segment, on);
	}
}
