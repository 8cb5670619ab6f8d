/*
 * Holds one process-wide map from a 16-byte digest to a verdict state, valid for one day.
 * FileScanner reads it and CloudQueryClient writes it. Every access takes the instance lock, and
 * an expired entry is removed only when it is looked up.
 */
package jp.velberia.kmsplus.anti;

import java.util.HashMap;

import jp.velberia.kmsplus.ByteKey;

public class ResultCache {
	class CacheEntry {
		public int state;
		public long timestamp;
	};
	//ある一定の時間キャッシュする
	private static long cacheTtl = 1000 * 60 * 60 * 24;     // 1 day

	private HashMap<ByteKey, CacheEntry> cache;

	private static ResultCache instance;
	private ResultCache() {
		cache = new HashMap<ByteKey, CacheEntry>();
	}
	public static ResultCache getInstance() {
		if (null == instance) {
			instance = new ResultCache();
		}
		return instance;
	}

	// Returns 1 (unknown) when there is no entry or it has expired
	public int lookupCache (byte[]digest) {
		synchronized (this) {
			int state = 1;

			ByteKey byteKey = new ByteKey(digest);
			CacheEntry entry = cache.get(byteKey);
			if (entry != null) {
				state = entry.state;

				long now = System.currentTimeMillis();
				// An entry is valid for one day from its timestamp. One stored a day and a
				// millisecond ago, or stamped in the future, is removed and reads as 1.
				if (now >= entry.timestamp && now - entry.timestamp < cacheTtl) {
				} else {
					cache.remove(byteKey);
					state = 1;
				}
			}

			return state;
		}
	}
	/**
	 * Replaces any earlier entry for the same digest and starts its day over.
	 */
	public void putCache (byte[]digest, int state) {
		synchronized (this) {
			CacheEntry entry = new CacheEntry();
			entry.state = state;
			entry.timestamp = System.currentTimeMillis();
			cache.put(new ByteKey(digest), entry);
		}
	}
};
