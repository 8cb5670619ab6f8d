package jp.velberia.kmsplus.anti;

/**
 * The receiver PhoneSafeService registers for ACTION_PACKAGE_ADDED; the install defense scan is
 * AntiBroadcastReceiver's PACKAGE_ADDED branch.
 */
public class PackageAddedReceiver extends AntiBroadcastReceiver {
}
