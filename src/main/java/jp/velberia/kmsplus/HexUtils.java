package jp.velberia.kmsplus;

public class HexUtils {
	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String toHex(byte[] bytes) {
		return toHexString(bytes);
	}
}
