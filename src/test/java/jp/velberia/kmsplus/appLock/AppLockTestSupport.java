package jp.velberia.kmsplus.appLock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.security.MessageDigest;

import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.privacy.PrivacySettings;

import static org.robolectric.Shadows.shadowOf;

public class AppLockTestSupport {
    /** PreferenceStore keeps the first test's context; each test starts from a fresh one. */
    static void resetPreferenceStore() throws Exception {
        java.lang.reflect.Field field = jp.velberia.kmsplus.PreferenceStore.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Stores the password the way the password screens do: MD5 hex under "password". */
    static void setPassword(Context context, String password) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        new PrivacySettings(context).putStringSetting("password",
                HexUtils.toHexString(md5.digest(password.getBytes())));
    }

    static String storedPassword(Context context) {
        return new PrivacySettings(context).getStringSetting("password", null);
    }

    /** Makes an app that answers the given category (LAUNCHER or HOME). */
    public static void addApp(Context context, String pkg, String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.name = pkg;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
