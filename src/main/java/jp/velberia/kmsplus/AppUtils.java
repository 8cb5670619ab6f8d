/*
 * Static helpers for an Android app's screens: they format sizes and text, read device and package
 * facts from system services, and run runtime and special-access permission flows. Each check
 * method returns true when access is already there. Otherwise it starts a system request or shows
 * a non-cancelable dialog and returns false, and the outcome arrives later in the calling
 * Activity's onRequestPermissionsResult or onActivityResult under the request code passed in. The
 * cancel button of each permission dialog finishes the Activity, so refusing ends that screen.
 * Other helpers resolve launcher activities through PackageManager to list or start installed
 * apps, and one installs an APK file.
 */
package jp.velberia.kmsplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * Input is in kilobytes. Values above 1048576 KB are shown in GB, everything else in MB, and
	 * negatives use the mirrored test. Example: 2097152 gives "2.00 GB", 1048576 itself gives
	 * "1024.00 MB", 512 gives "0.50 MB", 0 gives "0.00 MB" and -2097152 gives "-2.00 GB".
	 * Locale.US keeps the decimal point a dot on every device.
	 */
	public static String formatKilobytes(double kilobytes){
		if (kilobytes > 1048576) {
			return String.format(Locale.US, "%.2f GB", kilobytes * 1.0 / 1048576);
		} else if (kilobytes > 0) {
			return String.format(Locale.US, "%.2f MB", kilobytes * 1.0 / 1024);
		} else if (kilobytes < -1048576) {
			return String.format(Locale.US, "%.2f GB", kilobytes * 1.0 / 1048576);
		} else {
			return String.format(Locale.US, "%.2f MB", kilobytes * 1.0 / 1024);
		}
	}

	/**
	 * Builds a string of the given length from the digits 1 to 9 only, so the result never
	 * contains 0. A length of 0 or less yields an empty string.
	 */
	public static String randomDigits(int digits) {
		// 用来随机的字符
		char[] chars = { '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < digits; i++) {
			sb.append(chars[random.nextInt(9)]);
		}
		String digitsStr = sb.toString();
		return digitsStr;
	}

	// 获得手机号
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = "";
		// Returns an empty string both when READ_PHONE_STATE is not granted and when the telephony
		// service reports no number, so callers cannot tell the two cases apart.
		int res = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
		if(res != PackageManager.PERMISSION_GRANTED) {
			Log.d("Utils", "read phone state is denied");
		} else {
			phoneNumber = tm.getLine1Number();
			phoneNumber = (null == phoneNumber) ? "" : phoneNumber;
		}

		return phoneNumber;
	}

	/**
	 * Returns the user-visible label of an installed package, or an empty string when the package
	 * is not found. Appending to "" turns the CharSequence label into a String.
	 */
	public static String getAppLabel(Context context, String appPkgName){
		PackageManager pm = context.getPackageManager();
		String applicationName = "";
		try {
			applicationName += pm.getApplicationLabel(pm.getApplicationInfo(appPkgName, PackageManager.GET_META_DATA)) ;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return applicationName;
	}

	/**
	 * Returns the host part of a URL string. When the string cannot be parsed, for example because
	 * it has no scheme, the input comes back unchanged, so callers may receive a bare host or
	 * arbitrary text.
	 */
	public static String getHost2(String uRL) {
		String hostName = uRL;
		URL url = null;
		try {
			url = new URL(uRL);
			hostName = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return hostName;
	}

	/**
	 * Requires API 23, where the overlay permission settings action exists. The settings page is
	 * opened for the given packageName and reports back to onActivityResult under requestCode. It
	 * returns no grant result, so canDrawOverlays is how the new state can be read after return.
	 */
	@TargetApi(23)
	public static void showOverlayPermissionDialog(final Activity activity, String message, final String packageName, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.mr_dialog_material_background_dark);
		builder.setTitle(R.string.splash_auth_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
			// 单击【确定】跳转到权限授权设置页面
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.setData(Uri.parse("package:" + packageName));
				activity.startActivityForResult(intent, requestCode);
			}
		});
		builder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 单击【取消】，提示授权失败并结束Activity
				Toast.makeText(activity.getApplicationContext(),
						R.string.splash_auth_failed, Toast.LENGTH_LONG)
						.show();
				activity.finish();
			}
		});
		// With cancel disabled, the user must pick one of the two buttons: either the settings
		// visit or the toast and finish.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 显示权限提示对话框，单击【确定】跳转到应用详情设置页面。
	 */
	public static void showAppDetailsPermissionDialog(final Activity activity, String message, final int requestCode) {
		// checkPermission and checkPermissions route here when
		// shouldShowRequestPermissionRationale is true. The app details page opens for this
		// Activity's own package, where the user can toggle permissions by hand.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.mr_dialog_material_background_dark);
		builder.setTitle(R.string.splash_auth_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
				// 单击【确定】跳转到权限授权设置页面
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
					// Uri.fromParts builds package:<own package name>, the form the details
					// settings action expects.
					intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
					activity.startActivityForResult(intent, requestCode);
				}
		});
		builder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 单击【取消】，提示授权失败并结束Activity
					Toast.makeText(activity.getApplicationContext(),
							R.string.splash_auth_failed, Toast.LENGTH_LONG)
							.show();
					activity.finish();
				}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Shows an informational dialog whose only button finishes the Activity. Back and outside
	 * touches are disabled, so that button is the single way out.
	 */
	public static void showMessageDialog(final Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.mr_dialog_material_background_dark);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.enter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 显示Usage Access授权对话框
	 * @param activity 调用Activity
	 * @param requestCode 类似startActivityForResult中的request code
	 */
	public static void showUsageAccessDialog(final Activity activity, final int requestCode) {
		// Unlike the other permission dialogs, the title and message come from fixed resources,
		// and cancelling finishes the Activity without a toast.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.mr_dialog_material_background_dark);
		builder.setTitle(R.string.app_permission_title);
		builder.setMessage(R.string.app_lock_permission);
		builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				activity.startActivityForResult(intent, requestCode);
			}
		});
		builder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Opens the notification listener settings list. That list takes no package, so the user has
	 * to find this app there, and the result comes back under requestCode.
	 */
	@TargetApi(23)
	public static void showNotificationListenerDialog(final Activity activity, String message, final String packageName, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.mr_dialog_material_background_dark);
		builder.setTitle(R.string.splash_auth_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
			// 单击【确定】跳转到权限授权设置页面
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				activity.startActivityForResult(intent, requestCode);
			}
		});
		builder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 单击【取消】，提示授权失败并结束Activity
				Toast.makeText(activity.getApplicationContext(),
						R.string.splash_auth_failed, Toast.LENGTH_LONG)
						.show();
				activity.finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Usage access counts as granted only when the device has a settings screen for it and a stats
	 * query returns data. If either test fails, the grant dialog is shown and false is returned,
	 * so a device without that screen gets the dialog on every check.
	 */
	public static boolean checkUsageStatsPermission(Activity activity, int myRequestCode) {
		if(!(hasUsageAccessSettings(activity) && hasUsageStats(activity))) {
			Log.d("Utils", "package usage permission denied");
			AppUtils.showUsageAccessDialog(activity, myRequestCode);
			return false;
		}
		return true;
	}

    /**
     * Reads the secure setting that lists enabled notification listeners as one colon-separated
     * string of component names, and tests it with a substring match on the package name. A null
     * setting counts as not granted. When not granted, the settings dialog is shown and false is
     * returned.
     */
    public static boolean checkNotificationListenerPermission(Context context, Activity activity, String message, int myRequestCode) {
		boolean isPermit = false;
		String pkgName = context.getPackageName();
		final String flat = Settings.Secure.getString(context.getContentResolver(),
				"enabled_notification_listeners");
		if (flat != null) {
			isPermit = flat.contains(pkgName);
		}

		if(!isPermit) {
			showNotificationListenerDialog(activity, message, context.getPackageName(), myRequestCode);
		}
		return isPermit;
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise there are two paths, and
	 * both return false. If shouldShowRequestPermissionRationale is true, which follows an earlier
	 * plain refusal, the user is sent to the app details page under GOTO_SETTING_PREMISSION. If it
	 * is false, as on the first ask or after never-ask-again, the system request runs with
	 * myRequestCode and the answer arrives in onRequestPermissionsResult.
	 */
	public static boolean checkPermission(Context context, Activity activity, String permission, String message, int myRequestCode, int GOTO_SETTING_PREMISSION) {
		int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);
		Log.d("Utils", String.format("%s permission: %d", permission, permissionState));
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			Log.d("Utils", "permission denied");
			boolean shouldShowRequestPermissionRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			if (shouldShowRequestPermissionRationale) {

				// 展示跳转到设置页面的对话框
				AppUtils.showAppDetailsPermissionDialog(activity, message, GOTO_SETTING_PREMISSION);
				Log.d("Utils", "should show");
			} else {
				Log.d("Utils", "should not show");
				android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[] { permission }, myRequestCode);
			}
			return false;
		}
		else {
			Log.d("Utils", "permission granted");
		}
		return true;
	}

	/**
	 * Same flow for a group, where a null array counts as granted. The first loop stops at the
	 * first missing permission and the second at the first permission with a rationale. Example:
	 * with camera granted and storage refused once, storage has a rationale, so the settings
	 * dialog opens. If none has one, all listed permissions, granted ones included, are requested
	 * together.
	 */
	public static boolean checkPermissions(Context context, Activity activity, String[] permissions, String message, int myRequestCode, int GOTO_SETTING_PREMISSION) {
		if(permissions == null) return true;
		Log.d("Utils", String.format("request permissions: %s", permissions.toString()));
		boolean hasPermissionDismiss = false;//有权限没有通过
		for (String p:permissions){
			int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(context, p);
			Log.d("Utils", String.format("request %s permission: %d", p, permissionState));
			if(permissionState != PackageManager.PERMISSION_GRANTED){
				hasPermissionDismiss = true;
				Log.d("Utils", "permission pair denied");
				break;
			}
		}

		if(hasPermissionDismiss){
			//如果有权限没有被允许
			boolean shouldShowRequestPermissionRationale = false;
			for (String p:permissions){
				shouldShowRequestPermissionRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
				if(shouldShowRequestPermissionRationale){
					Log.d("Utils", "should go setting:"+p);
					break;
				}
			}
			if (shouldShowRequestPermissionRationale) {
				// 展示跳转到设置页面的对话框
				AppUtils.showAppDetailsPermissionDialog(activity, message, GOTO_SETTING_PREMISSION);
				Log.d("Utils", "should show");
			} else {
				Log.d("Utils", "should not show");
				android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, myRequestCode);
			}
			return false;
		}
		else {
			Log.d("Utils", "permission pair granted");
		}
		return true;
	}

	/**
	 * True when a permission in the result was refused and the system will not ask for it again,
	 * so requesting it once more is refused at once.
	 */
	public static boolean isPermanentlyDenied(Activity activity, String[] permissions, int[] grantResults) {
		// permissions and grantResults are read as parallel arrays indexed together. An empty
		// result, as when the request was interrupted, gives false. A refusal with no rationale
		// means the system will not show the prompt again.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED
					&& !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes every Activity above an existing instance of targetClass in
	 * the task and delivers the intent to that instance. Without an existing instance, a new one
	 * starts.
	 */
	public static void startActivityClearTop(Context context, Class targetClass) {
		final Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, targetClass);
		context.startActivity(intent);
	}

	/**
	 * Opens the system package installer for the file at filePath and returns true once the intent
	 * is started. Any exception is logged and gives false, for example a FileProvider rejecting
	 * the path or no activity handling the intent. A result is requested only when context is an
	 * Activity and the id is positive.
	 */
	public static boolean installApk(Context context, final String filePath, final int ACTIVITY_APK_INSTALL_RESULT_id) {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		Uri fileUri;
		boolean ret = false;
		Intent intent_install = new Intent(Intent.ACTION_VIEW);

		try {
			if (sdkVersion >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(context, "com.ikingsoftjp.mguardprooem12.provider", new File(filePath));
				intent_install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				fileUri = Uri.fromFile(new File(filePath));
			}

			intent_install.setDataAndType(fileUri, "application/vnd.android.package-archive");
			if(context instanceof Activity && ACTIVITY_APK_INSTALL_RESULT_id > 0){
				((Activity)context).startActivityForResult(intent_install, ACTIVITY_APK_INSTALL_RESULT_id);
			}else{
				context.startActivity(intent_install);
			}
			ret = true;
		} catch (Exception e) {
			Log.e("KMS-Intsall", e.getMessage(),e);
		}
		return ret;
	}

	/**
	 * 文件大小展示格式
	 * @param size 单位：MB
	 */
	public static String formatMegabytes(double size) {
		// Input is in megabytes, and values above 1024 become GB. Example: 1536 gives "1.50GB" and
		// 1024 gives "1024.00MB". String.format without a Locale uses the device locale, so the
		// decimal separator may be a comma, unlike formatKilobytes.
		String calculatedSize = "";
		double f = size;
		if (f > 1024) {
			calculatedSize = String.format("%.2fGB", f / 1024);
		} else {
			calculatedSize = String.format("%.2fMB", f);
		}
		return calculatedSize;
	}

	/**
	 * Lists each app that has at least one launcher activity, once per package. An app with
	 * several launcher entries would otherwise appear several times, so only the first
	 * ApplicationInfo met for a package is kept.
	 */
	public static List<ApplicationInfo> getLauncherApps(Context context) {
		List<ApplicationInfo> launcherApps = new ArrayList<>();
		//去除重复的app
		List<String> pkgNames = new ArrayList<>();

		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> appinfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : appinfos) {
			String pkgName = info.activityInfo.applicationInfo.packageName;
			if (!pkgNames.contains(pkgName)) {
				launcherApps.add(info.activityInfo.applicationInfo);
				pkgNames.add(pkgName);
			}
		}
		return launcherApps;
	}

	/**
	 * On Lollipop and later the camera2 id list is counted, and an access error gives false.
	 * Earlier versions use the old Camera count. Both paths also require FEATURE_CAMERA, which
	 * denotes a back-facing camera, so a device with only front cameras returns false.
	 */
	@SuppressLint("NewApi")
	public static boolean hasMultipleCameras(Context context) {
		boolean result=false;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			try {
				result = hasCameraFeature(context)
						&& mCameraManager.getCameraIdList().length > 1;
			} catch (CameraAccessException e) {
				result=false;
			}
		}
		else {
			result=hasCameraFeature(context) &&
					Camera.getNumberOfCameras()>1;
		}
		return result;
	}

	public static boolean hasCameraFeature(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Checks only the active default network, and no active network gives false. Connected does
	 * not prove that the internet is reachable.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null) {
			return network.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * True when some activity handles the usage access settings action. Where none does, the grant
	 * dialog could not lead anywhere.
	 */
	public static boolean hasUsageAccessSettings(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Queries usage statistics from time 0 to now. Without usage access the system returns an
	 * empty list, so an empty or null list is read as no access. A device that has access but no
	 * recorded usage also reads as false.
	 */
	public static boolean hasUsageStats(Context context) {
		long ts = System.currentTimeMillis();
		UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(context.USAGE_STATS_SERVICE);
		List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, ts);
		if (queryUsageStats == null || queryUsageStats.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Drawing overlays needs no special grant before API 23, so older versions always return true.
	 */
	public static boolean canDrawOverlays(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(context);
		}

		return true;
	}

	/**
	 * Matches only a non-empty string of ASCII letters and digits, so an empty string gives false.
	 */
	public static boolean isAlphanumeric(String str) {
		final String MY_STRING_PATTERN = "^[A-Za-z\\d]+$";
		return Pattern.matches(MY_STRING_PATTERN, str);
	}

	/**
	 * Removes every character that is not an ASCII letter or digit. Example: "ab-12 c" becomes
	 * "ab12c".
	 */
	private static String stripNonAlphanumeric(String toStrip) {
		final String patternStr = "[^A-Za-z\\d]";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(toStrip);
		return matcher.replaceAll("");
	}

	/**
	 * Keeps an EditText limited to ASCII letters and digits as the user types or pastes.
	 */
	public static void filterAlphanumericInput(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {

			private int selectionEnd = 0;
			int count = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				selectionEnd = before+count; //更新最后一次光标位置
				String value = editText.getText().toString().trim();
				String resultValue = "";
				try {
					resultValue = stripNonAlphanumeric(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// setText fires onTextChanged again. Writing only when the stripped text differs
				// ends that re-entry on the second pass, where nothing is left to strip.
				if (!value.equals(resultValue)) {
					editText.setText(resultValue);
				}

				// On every change the cursor is moved to the end, so an edit in the middle of the
				// text also leaves the cursor at the end.
				editText.setSelection(editText.length());
				selectionEnd = editText.length();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}


	/**
	 * Any edit to the field hides the warning text. INVISIBLE keeps the warning's layout space, so
	 * the form does not shift.
	 */
	public static void hideOnTextChange(EditText organizerEmail, final TextView omWarningTxt) {
		organizerEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				omWarningTxt.setVisibility(View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Starts the first launcher activity found in packageName through an explicit component. It
	 * returns without doing anything when the package is not installed or has no launcher
	 * activity.
	 */
	public static void launchApp(Context context, String packageName) {
		PackageInfo mPackageInfo = null;
		try {
			mPackageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (mPackageInfo == null)
			return;
		Intent resolveIntent = new Intent(
				Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(mPackageInfo.packageName);
		List<ResolveInfo> resolveinfoList = context
				.getPackageManager()
				.queryIntentActivities(resolveIntent, 0);
		Iterator<ResolveInfo> iterator=resolveinfoList.iterator();
		ResolveInfo resolveinfo = null;
		if (iterator.hasNext()) {
			resolveinfo = iterator.next();
		}

		if(resolveinfo!=null){
			String pkgName = resolveinfo.activityInfo.packageName;
			String className = resolveinfo.activityInfo.name;
			Intent mIntent = new Intent(Intent.ACTION_MAIN);
			mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(pkgName, className);
			mIntent.setComponent(cn);
			Log.d("3rd","real start,pkg:"+pkgName+",clssName:"+className);
			context.startActivity(mIntent);
		}
	}

	/**
	 * Resolves the HOME intent to find the launcher. When no default is set, the result points at
	 * the system chooser in the "android" package. That case and a missing activityInfo both
	 * return the fixed fallback package name.
	 */
	public static String getDefaultLauncherPackage(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(intent, 0);
		if (resolveInfo.activityInfo == null) {
			return "com.android.launcher";
		}
		if (resolveInfo.activityInfo.packageName.equals("android")) {
			return "com.android.launcher";
		}
		return resolveInfo.activityInfo.packageName;
	}

	/**
	 * Launches packageName only when it starts with one of the listed prefixes; the first match
	 * launches and the loop stops. Exceptions, including one from a null packageName, are caught
	 * and printed.
	 */
	public static void startKnownApp(Context ctx, String packageName) {
		String[] knownApps = new String[]{
			"com.android.chrome",
			"jp.velberia.office",
		};

		try {
			for (String app:knownApps) {
				if (packageName.startsWith(app)) {
					Log.d("3rd","begin start,pkg:"+packageName);
					launchApp(ctx, packageName);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Do Not Disturb access is checked only from API 24, and older versions return true without
	 * asking. When access is missing, a non-cancelable dialog either opens the policy access
	 * settings under requestCode or finishes the Activity, and false is returned.
	 */
	public static boolean checkDoNotDisturbPermission(final Activity activity, final int requestCode){
		NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N  &&
				!nm.isNotificationPolicyAccessGranted()){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.mr_dialog_material_background_dark);
			builder.setTitle(R.string.app_permission_title);
			builder.setMessage(R.string.burglar_alarm_donotdisturb);
			builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
					activity.startActivityForResult(intent, requestCode);
				}
			});
			builder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			builder.setCancelable(false);
			builder.show();
			return false;
		}else{
			return true;
		}

	}
}
