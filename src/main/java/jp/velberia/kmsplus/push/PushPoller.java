/*
 * Drives poll-based message delivery. The static methods set or cancel a daily repeating broadcast
 * alarm with the action poll_action. start2 downloads the message payload on a background thread,
 * retrying on failure, and hands any non-empty text to PushParser on the thread that called
 * start2. Scheduling and cancelling build the same PendingIntent, request code 11 with the same
 * action, so cancelPolling matches the alarm set by schedulePolling.
 */
package jp.velberia.kmsplus.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import jp.velberia.kmsplus.FileDownloader;
import jp.velberia.kmsplus.anti.AntiUtils;

public class PushPoller {
    public static String pollAction = "poll_action";

    private static String pollUrl = "https://push-server.example/show_message.php";
    /**
     * One day in milliseconds between repeating alarms.
     */
    private static long pollInterval = AlarmManager.INTERVAL_DAY;

    Context context;
    /**
     * When true, the downloader's shouldContinue returns false and stops a download in progress.
     */
    boolean cancelled ;

    public PushPoller(Context context) {
        this.context = context;
        cancelled =false;
    }

    public static void schedulePolling(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(pollAction);
        PendingIntent pi = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_IMMUTABLE);
        // The first broadcast fires right away and then about once a day; RTC_WAKEUP wakes the
        // device for it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pollInterval, pi);
    }

    public static void cancelPolling(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(pollAction);
        PendingIntent pi = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }

    private void fetchMessages(Handler handler) {
        // With no network it returns without sending anything to the handler.
        if(!AntiUtils.isNetworkAvailable(context)) return;
        OutputStream os = new ByteArrayOutputStream();
        FileDownloader downloader = new FileDownloader() {
            @Override
            public boolean shouldContinue(long downloaded, long total) {
                return !cancelled;
            }
        };
        // The second argument is 60000 ms, written as 1 * 60 * 1000.
        boolean result = downloader.download(pollUrl, 1 * 60 * 1000, os);
        // Up to 3 retries follow the first attempt, with a wait that doubles each time. For
        // example, starting at 2500 ms the waits are 2500, 5000 and 10000 ms.
        long waitSecond = 2000 + new Random().nextInt(1000);
        for(int n=0; n<3 && !result; n++){
            try {
                Thread.sleep(waitSecond);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //リトライ
            result = downloader.download(pollUrl, 1 * 60 * 1000, os);
            waitSecond *=2;
        }
        if(!result){
            Log.i("tqtest", "try 4 times poll msg,  fail");
        }
        // toString decodes the collected bytes with the platform default charset.
        String content = os.toString();
        try {
            os.close();
        } catch (IOException e) { e.printStackTrace(); }
        // Only a successful download with non-empty text reaches the handler, as message 0 with
        // the text in obj.
        if (result && !TextUtils.isEmpty(content)) {
            Message m = handler.obtainMessage(0);
            m.obj = content;
            handler.sendMessage(m);
        }
    }

    /**
     * A Handler built with no Looper binds to the calling thread's Looper. So start2 must run on a
     * thread that has one, and handleMessage then runs on that thread while the download runs on a
     * new thread.
     */
    @SuppressLint("HandlerLeak")
    public void start2() {
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                PushParser.getInstance().handlePushMessage(context, String.valueOf(msg.obj));
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchMessages(handler);
            }
        }).start();
    }
}
