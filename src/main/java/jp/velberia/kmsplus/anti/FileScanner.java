/*
 * Hashes an APK with MD5 and maps the digest to a state. The singleton loads its SignWhitelist and
 * FileDigestCache on the first scan. A digest found in the whitelist gives state 3. Any other
 * digest is looked up in the shared ResultCache that cloud queries fill, and one not found there
 * comes back as state 1. A digest is reused from the FileDigestCache while the file's path and
 * length stay the same.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.HexUtils;

public class FileScanner {
	private static FileScanner instance;
	private boolean         initialized = false;
	private SignWhitelist   whitelist = new SignWhitelist();
	private FileDigestCache digestCache = new FileDigestCache();
	private ResultCache     resultCache = ResultCache.getInstance();
	private Context context;

	private FileScanner(Context context) {
		this.context = context;
	};

	/**
	 * The lazy creation is not synchronized, and the context from the first call is the one kept
	 * for loading the lists.
	 */
	public static FileScanner getInstance(Context context) {
		if (null == instance) {
			instance = new FileScanner(context);
		}
		return instance;
	}

	private boolean calcMd5Into (String filePath, ByteBuffer out)
			throws IOException, NoSuchAlgorithmException {
		File apkFile = new File(filePath);
		FileInputStream in = new FileInputStream(apkFile);

		MessageDigest md = null;
		// The value of available() serves as the file length and, together with the path, keys the
		// digest cache; on a hit out is filled without reading the file.
		int fileLength = in.available();
		if (digestCache.lookup(filePath, fileLength, out)) {
			in.close();
			return true;
		}

		md = MessageDigest.getInstance("MD5");

		try {
			byte[] buffer = new byte[8192];
			while (true) {
				// Up to 4096 bytes are read per call until read returns 0 or -1.
				int read = in.read(buffer, 0, 4096);
				if (read <= 0)
					break;

				md.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}

		out.put(md.digest());
		// The new digest is stored so the next scan of the same path and length can skip hashing.
		digestCache.store(filePath, fileLength, out);
		Log.d("CalcMd5", "Succeed: " + filePath + " " + HexUtils.toHex(out.array()));
		return true;
	}

	// state 1 = unknown, 3 = listed as dangerous, otherwise the cached cloud result
	public ScanResult scanFile(String filePath) {
		int result;

		// Initialization runs once under the instance lock, so concurrent first scans do not load
		// the lists twice.
		synchronized (this) {
			if (!initialized) {
				whitelist.init(context);
				digestCache.init(context);
				initialized = true;
			}
		}

		ByteBuffer md5 = ByteBuffer.allocate(16);
		try {
			if (!calcMd5Into(filePath, md5)) {
				result = 1;
			} else if (whitelist.contains(md5)) {
				result = 3;
			} else {
				result = resultCache.lookupCache(md5.array());

				// Any state other than 1 here comes from a cloud verdict cached less than a day
				// ago.
				if (result != 1) {
					Log.e("AppStateScan",
							String.format("hit cloud cache, %d, %s",
									result, filePath));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = 1;
		} catch (IOException e) {
			e.printStackTrace();
			result = 1;
		}

		ScanResult scanResult = new ScanResult();
		scanResult.state = result;
		scanResult.message = new String();
		// The buffer's 16-byte backing array becomes the digest that CloudQueryClient later copies
		// into its batch request.
		scanResult.digest = md5.array();

		return scanResult;
	}

	public void flush() {}
};
