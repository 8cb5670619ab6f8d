package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;

// MD5 digests kept by file path; an entry counts only while the file keeps its length
public class FileDigestCache {
	private SharedPreferences pref;

	public void init(Context context) {
		pref = context.getSharedPreferences("anti_digest_cache", Context.MODE_PRIVATE);
	}

	public boolean lookup(String path, int length, ByteBuffer out) {
		String value = pref.getString(path, null);
		if (value == null || !value.startsWith(length + ":")) {
			return false;
		}
		out.put(Base64.decode(value.substring(value.indexOf(':') + 1), Base64.NO_WRAP));
		return true;
	}

	public void store(String path, int length, ByteBuffer digest) {
		pref.edit().putString(path, length + ":"
				+ Base64.encodeToString(digest.array(), Base64.NO_WRAP)).apply();
	}
}
