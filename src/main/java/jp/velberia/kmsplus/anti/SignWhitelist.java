package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.util.Log;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import jp.velberia.kmsplus.HexUtils;

// The known-bad MD5 list shipped in res/raw/anti_bad_md5.txt: one hex digest a line
public class SignWhitelist {
	private Set<String> digests = new HashSet<String>();

	public void init(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.anti_bad_md5), "US-ASCII"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 32) {
					digests.add(line.toLowerCase());
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("SignWhitelist", "load failed", e);
		}
	}

	public boolean contains(ByteBuffer md5) {
		return digests.contains(HexUtils.toHex(md5.array()).toLowerCase());
	}
}
