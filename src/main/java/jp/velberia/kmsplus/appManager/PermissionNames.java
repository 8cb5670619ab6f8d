/*
 * Android manifest permission names that define the groups in PermissionManagerPage, where each
 * app's requested permissions are compared to them ignoring case.
 */
package jp.velberia.kmsplus.appManager;

public class PermissionNames {
	public static String accessCoarseLocation = "android.permission.ACCESS_COARSE_LOCATION";
	public static String accessFineLocation = "android.permission.ACCESS_FINE_LOCATION";
	public static String accessMockLocation = "android.permission.ACCESS_MOCK_LOCATION";

	
	public static String readPhoneState = "android.permission.READ_PHONE_STATE";
	
	
	public static String callPhone = "android.permission.CALL_PHONE";
	public static String callPrivileged = "android.permission.CALL_PRIVILEGED";
	
	/**
	 * The SMS names are split between two groups: sendSms forms the send group alone, and the
	 * other four make up the SMS group.
	 */
	public static String sendSms = "android.permission.SEND_SMS";
	public static String readSms = "android.permission.READ_SMS";
	public static String broadcastSms="android.permission.BROADCAST_SMS";
	public static String writeSms= "android.permission.WRITE_SMS";
	public static String receiveSms= "android.permission.RECEIVE_SMS";
	
	public static String readCallLog = "android.permission.READ_CALL_LOG";
	public static String writeCallLog = "android.permission.WRITE_CALL_LOG";
	
	public static String readContacts = "android.permission.READ_CONTACTS";
	public static String writeContacts = "android.permission.WRITE_CONTACTS";
	
	
	/**
	 * All four account names belong to the single account group, the last one built.
	 */
	public static String authenticateAccounts = "android.permission.AUTHENTICATE_ACCOUNTS";
	public static String accountManage = "android.permission.ACCOUNT_MANAGE";
	public static String getAccounts = "android.permission.GET_ACCOUNTS";
	public static String manageAccounts = "android.permission.MANAGE_ACCOUNTS";
}
