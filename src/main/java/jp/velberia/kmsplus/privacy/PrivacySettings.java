/*
 * Typed access to the private "privacy_settings" preferences file. The constructor seeds defaults
 * on first use, so callers' fallback values only matter for keys that were never seeded, and every
 * put commits before returning.
 */
package jp.velberia.kmsplus.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.EditionConfig;

public class PrivacySettings {

	private SharedPreferences prefs = null;
	private Context context;

	public PrivacySettings(Context context){
		this.context = context;
		prefs = this.context.getSharedPreferences("privacy_settings", android.content.Context.MODE_PRIVATE);
		ensureDefaults();
	}

	/**
	 * not_first is written first and each key is committed on its own, so if seeding stops partway
	 * the remaining keys are not retried and readers get their fallbacks.
	 */
	private void ensureDefaults(){
		if (!getBooleanSetting("not_first", false)){
			// first use
			putBooleanSetting("not_first", true);
			if(EditionConfig.isEdition107()){
				// Edition 107 defaults to action 3, which PrivacyCallHandler does not act on;
				// other editions default to 0.
				putIntSetting("calls_handle_method", 3);
			}else{
				putIntSetting("calls_handle_method", 0);
			}
			
			putIntSetting("sms_handle_method", 0);
			putBooleanSetting("notification_bar_switch", true);
			// Notification texts come from string resources, in the locale active at first use.
			putStringSetting("privacy_call_notify", context.getString(R.string.strPrivacySettingsPrivacyCallDefault));
			putStringSetting("privacy_sms_notify", context.getString(R.string.strPrivacySettingsPrivacySmsDefault));
			putBooleanSetting("fake_space_switch", false);
			putStringSetting("fake_space_password", "");
		}
	}
	/**
	 * retrieve settings, if not exist, return param value
	 */
	public int getIntSetting(String key, int def){
		return prefs.getInt(key, def);
	}

	/**
	 * retrieve settings, if not exist, return param value
	 */
	public Boolean getBooleanSetting(String key, boolean def){
		return prefs.getBoolean(key, def);
	}

	/**
	 * retrieve settings, if not exist, return param value
	 */
	public String getStringSetting(String key, String def){
		return prefs.getString(key, def);
	}

	/**
	 * store settings
	 */
	public void putIntSetting(String key, int value){
		// commit writes synchronously on the calling thread.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * store settings
	 */
	public void putStringSetting(String key, String value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * store settings
	 */
	public void putBooleanSetting(String key, boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
}
