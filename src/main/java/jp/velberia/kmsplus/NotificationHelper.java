/*
 * Posts and cancels status-bar notifications that open a given activity when tapped. All show
 * methods end in postNotification. It picks a builder by edition and API level, creating a
 * low-importance channel on API 26 and later, and in most paths then rebuilds the notification
 * with a second builder that carries the tap intent. On edition 104, content holding a "|" is
 * instead read as two traffic figures and drawn in a custom layout with progress bars. IDs come
 * from a static counter unless the caller passes one.
 */
package jp.velberia.kmsplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.math.BigDecimal;

import jp.velberia.kmsplus.traffic.TrafficPrefs;

public class NotificationHelper {

    /**
     * Shared by every call in the process. It starts at 1000 and is incremented each time a caller
     * passes id 0.
     */
    private static int sMessageNotificationID = 1000;
    /**
     * Channel IDs double as channel names. Default serves edition 104's first builder, Alt serves
     * other editions, and Traffic serves the rebuilt notification in every path except the custom
     * layout.
     */
    private static String sChannelIDDefault = "channel1";
    private static String sChannelIDAlt = "channel2";
    private static String sChannelIDTraffic = "channel3";

	/**
	 * Show notification
	 * @param context android context
	 * @param title notification title
	 * @param content notification content
	 * @param icon notification icon
	 * @param notificationIntent next activity intent
	 * @return notification id
	 */
	public static int showNotification(Context context, String title,
			String content, int icon, Intent notificationIntent) {
		// Flag 0 and id 0 give an auto-cancelling notification with a fresh counter ID.
		return postNotification(context, title, content, icon, notificationIntent, 0, 0);
	}

    public static int showDefaultNotification(Context context, String title, String content, Intent notificationIntent) {
        return showDefaultNotificationWithFlags(context, title, content, notificationIntent, 0, 0);
    }
	
	/**
	 * Show notification
	 * @param context android context
	 * @param title notification title
	 * @param content notification content
	 * @param notificationIntent next activity intent
	 * @return notification id
	 */
	public static int showDefaultNotificationWithFlags(Context context, String title,
                                                       String content, Intent notificationIntent,
                                                       int flag, int id) {
		return postNotification(context, title, content, R.drawable.main_icon, notificationIntent, flag, id);
	}

    /**
     * The notification built first survives only in the edition 104 "|" path. In every other path
     * it is replaced at the later build() call.
     */
    public static int postNotification(Context context, String title,
                                       String content, int icon,
                                       Intent notificationIntent, int flag, int id) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LogHelper.debug2("messageid","notification on");
        Notification notification = null;
        NotificationCompat.Builder builder = null;
        if (EditionConfig.isEdition104()) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel mChannel = new NotificationChannel(sChannelIDDefault, sChannelIDDefault,
                        NotificationManager.IMPORTANCE_LOW);
                // Creating a channel that already exists leaves its importance unchanged, so
                // calling this on every post is harmless.
                nm.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(context,sChannelIDDefault)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 26) {
                builder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            } else {
                // Below API M on edition 104, no title is set and the text is the app name rather
                // than content.
                builder = new NotificationCompat.Builder(context)
                        .setContentText(context.getString(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel mChannel = new NotificationChannel(sChannelIDAlt, sChannelIDAlt,
                        NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(context,sChannelIDAlt)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 26) {
                builder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            } else {
                builder = new NotificationCompat.Builder(context)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon);
            }
        }
        notification = builder.build();
        // These flags replace any flags already on the caller's intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent and
        // creates a new one on every post.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (EditionConfig.isEdition104()) {
            // content is expected as "today|month" megabyte figures. For example, "12.5|340.25"
            // gives 12.5 and 340.25.
            if (content.split("\\|").length > 1) {
                String[] strArray = content.split("\\|");
                // A figure ending in a bare exponent marker gets "0" appended, so "1.5E" becomes
                // "1.5E0" and BigDecimal reads it as 1.5.
                if (strArray[0].endsWith("E") || strArray[0].endsWith("e")) {
                    strArray[0] += "0";
                }
                if (strArray[1].endsWith("E") || strArray[1].endsWith("e")) {
                    strArray[1] += "0";
                }
                double defaultTodayTrafficMBTemp = Double.valueOf(new BigDecimal(strArray[0]).toPlainString());
                double defaultMonthTrafficMBTemp = Double.valueOf(new BigDecimal(strArray[1]).toPlainString());

                long daliLimitKB = TrafficPrefs.getDayLimitTraffic(context);
                long monthLimitKB = TrafficPrefs.getMonthTraffic(context);
                // The base traffic value is added to the month figure for both the text and the
                // progress bar.
                double baseMonthTraffic = TrafficPrefs.getBaseTraffic(context);
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.traffic_notification);
                views.setTextViewText(R.id.tv_traffic_notification_today, String.format(context.getString(R.string.notification_today),
                        AppUtils.formatMegabytes(defaultTodayTrafficMBTemp)));
                views.setTextViewText(R.id.tv_traffic_notification_month, String.format(context.getString(R.string.notification_month),
                        AppUtils.formatMegabytes(baseMonthTraffic + defaultMonthTrafficMBTemp)));
                views.setProgressBar(R.id.pb_traffic_notification_today, 100,
                        defaultTodayTrafficMBTemp > daliLimitKB ? 100 : (int) (defaultTodayTrafficMBTemp / daliLimitKB * 100), false);
                views.setProgressBar(R.id.pb_traffic_notification_month, 100,
                        defaultMonthTrafficMBTemp + baseMonthTraffic > monthLimitKB ? 100 : (int) ((defaultMonthTrafficMBTemp + baseMonthTraffic) / monthLimitKB * 100), false);
                views.setOnClickPendingIntent(R.id.rl_notification, contentIntent);
                // Replacing contentView swaps the standard layout for the custom one. The whole
                // row opens contentIntent through rl_notification.
                notification.contentView = views;
                notification.contentIntent = contentIntent;
            } else {
                NotificationCompat.Builder n2 = null;
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannel mChannel = new NotificationChannel(sChannelIDTraffic, sChannelIDTraffic,
                            NotificationManager.IMPORTANCE_LOW);
                    nm.createNotificationChannel(mChannel);
                    n2 = new NotificationCompat.Builder(context,sChannelIDTraffic)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(icon)
                            .setAutoCancel(true);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 26) {
                    n2 = new NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(icon)
                            .setAutoCancel(true);
                } else {
                    // Below API M, when and auto-cancel are not set on the builder; auto-cancel
                    // comes from the flags step below when flag is 0.
                    n2 = new NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(icon);
                }
                n2.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
                n2.setContentIntent(contentIntent);
                notification = n2.build();
            }
        } else {
            NotificationCompat.Builder n2 = null;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel mChannel = new NotificationChannel(sChannelIDTraffic, sChannelIDTraffic,
                        NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(mChannel);
                n2 = new NotificationCompat.Builder(context,sChannelIDTraffic)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon)
                        .setAutoCancel(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 26) {
                n2 = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(icon)
                        .setAutoCancel(true);
            } else {
                n2 = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(icon);
            }
            n2.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            n2.setContentIntent(contentIntent);
            notification = n2.build();
        }

        // Flag 0 means auto-cancel. Any other value is OR'd in as given, without adding
        // FLAG_AUTO_CANCEL.
        if (0 == flag) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notification.flags |= flag;
        }
        // Both LED durations are set to 0.
        notification.ledOnMS = 0;
        notification.ledOffMS = 0;

        // Passing id 0 takes 1000, then 1001 and so on. Reusing a nonzero id makes notify replace
        // the earlier notification with that id.
        id = (id == 0 ? sMessageNotificationID++ : id);
        LogHelper.debug2("messageid","id:"+String.valueOf(id));
        LogHelper.debug2("messageid","messageNotificationID:"+ sMessageNotificationID);
        nm.notify(id, notification);
        return id;
    }

    /**
     * id should be the value returned by a show or post call.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
