package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SMS keyword filter's keywords, kept in the "phone_block" preferences and cached. Each
 * change stores a new set, so a reader iterating the old one is never disturbed.
 */
public class BlockStatsLoader {
	private static BlockStatsLoader instance;
	private SharedPreferences prefs;
	private Set<String> keywords;

	private BlockStatsLoader(Context context) {
		prefs = context.getSharedPreferences("phone_block", Context.MODE_PRIVATE);
	}

	public static BlockStatsLoader getInstance(Context context) {
		if (null == instance) {
			instance = new BlockStatsLoader(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized Set<String> getKeywords() {
		if (null == keywords) {
			reload();
		}
		return keywords;
	}

	public synchronized void reload() {
		keywords = new HashSet<String>(prefs.getStringSet("keywords", new HashSet<String>()));
	}

	public boolean containsKeyword(String keyword) {
		return getKeywords().contains(keyword);
	}

	public synchronized boolean addKeyword(String keyword) {
		Set<String> set = new HashSet<String>(getKeywords());
		return set.add(keyword) && save(set);
	}

	public synchronized boolean deleteKeyword(String keyword) {
		Set<String> set = new HashSet<String>(getKeywords());
		return set.remove(keyword) && save(set);
	}

	private boolean save(Set<String> set) {
		boolean saved = prefs.edit().putStringSet("keywords", set).commit();
		if (saved) {
			keywords = set;
		}
		return saved;
	}
}
