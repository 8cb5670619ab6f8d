package common;

import android.content.Context;

/**
 * The device id made at first start, in the "deviceInfo" preferences that AuthHelper reads.
 */
public class DeviceIdStore {

    public static String get(Context context) {
        return context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).getString("deviceId", "");
    }

    public static void save(Context context, String id) {
        context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).edit().putString("deviceId", id).commit();
    }
}
