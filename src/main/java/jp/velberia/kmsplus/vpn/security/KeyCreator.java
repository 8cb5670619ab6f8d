package jp.velberia.kmsplus.vpn.security;

/**
 * The key for the lists the ad blocker app shares: how it is made from that app's licence is the
 * maker's hidden part and is not written here. The placeholder key below decodes none of them.
 */
public class KeyCreator {

    public static String createKey(String encryptedLicense) {
        return "YOUR_AES_KEY_16B";
    }
}
