package jp.velberia.kmsplus.appManager;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * One permission group of PermissionManagerPage: its name, intro and icon, the permissions in it,
 * the packages found using them, and the intent that opens PermissionActivity for it.
 */
public class PermissionItem {
	public String name;
	public String intro;
	public int iconRes;
	public ArrayList<String> permissions = new ArrayList<String>();
	public ArrayList<String> packages = new ArrayList<String>();
	public Intent intent;

	/**
	 * The "pkgs" extra is the packages list itself, so it holds what the latest scan found.
	 */
	public PermissionItem(Context context) {
		intent = new Intent(context, PermissionActivity.class);
		intent.putStringArrayListExtra("pkgs", packages);
	}
}
