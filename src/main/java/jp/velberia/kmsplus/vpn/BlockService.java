/*
 * Runs a VPN service that sends only DNS traffic through a local tunnel so that PacketBlocker can
 * filter it. A start intent leads to an auth check (online through AuthVerifier, whose results
 * come back on messageHandler, or local), then to a worker thread that checks the lists, builds
 * the tunnel and loops over packets. Stop intents, hourly stop alarms and network changes all
 * arrive as "stop_vpn" intents in onStartCommand. The shared BlockerState value decides which path
 * each request takes, and onDestroy broadcasts follow-up intents for alarm and restart cases.
 */
package jp.velberia.kmsplus.vpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.mguardprooem12.R;

import common.AuthVerifier;
import common.Settings;
import common.CommonUtils;

import storage.ListStorage;

import blocker.BlockerState;
import blocker.PacketBlocker;

import model.ListItem;

import tracker.ConnectionTracker;

import update.ListUpdater;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.dnsProxy.DNSCheckScheduleReceiver;
import jp.velberia.kmsplus.vpn.security.KeyCreator;

public class BlockService extends VpnService implements Runnable {

    /**
     * Set by establishVpn; the two streams below wrap its file descriptor and are read and written
     * only by the worker loop in run.
     */
    public ParcelFileDescriptor vpnInterface;
    /**
     * Worker thread running run; stopBlocking interrupts it and sets it to null, which also ends
     * the packet loop's condition.
     */
    public Thread vpnThread;
    public FileInputStream tunInput;
    public FileOutputStream tunOutput;
    public PacketBlocker packetBlocker;
    // 白名单开关（默认不开启，也就是默认黑名单开启）
    public boolean whiteListEnabled = false;
    // 闹钟的开启时间（开启的小时为bit position）
    public int alarmMask = 0;
    /**
     * Repeats the online or local list check once a day while the tunnel is up; replaced by
     * startDailyCheck and cancelled in onDestroy.
     */
    public Timer dailyCheckTimer;

    /**
     * Pending stop intent built by scheduleAlarm; kept so the next scheduling and onDestroy can
     * cancel it.
     */
    public PendingIntent alarmIntent;
    /**
     * Copied from the "from_alarm" extra on a stop; if true, onDestroy broadcasts the set_alarm
     * action carrying the current switches.
     */
    public boolean stoppedByAlarm = false;
    /**
     * Set bits of alarmMask in ascending order, for example mask 5 gives [1, 4]; scheduleAlarm
     * reads them in this order.
     */
    public final ArrayList<Integer> alarmHours = new ArrayList<>();
    /**
     * Copied from the "restart" extra on a stop; if true, onDestroy broadcasts the restart action
     * with whiteListEnabled and alarmMask.
     */
    public boolean restartPending = false;

    /**
     * Time of the latest qualifying connectivity change, used to debounce restarts in message 4.
     */
    public long lastNetworkChangeTime = 0;

    /**
     * Reacts only when a Wi-Fi or mobile network becomes available and connected, and posts
     * message 4 with a 600 ms delay instead of restarting at once.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo activeInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (activeInfo.isAvailable()
                        && activeInfo.getState() == NetworkInfo.State.CONNECTED
                        && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI || activeInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    lastNetworkChangeTime = System.currentTimeMillis();
                    messageHandler.sendEmptyMessageDelayed(4, 600);
                }
            }
        }
    };
    /**
     * Receives messages from AuthVerifier.verify and from the connectivity receiver; runs on the
     * thread that created the service.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                case 3:
                    Log.d("BlockService", "VhostsService: 1 and 3. auth verify success");
                    BlockerState.INSTANCE.setState(2);
                    // Same start path as the local branch of verifyAuthAndStart: only bits 1
                    // through 64 of the mask are checked, and a mask of 0 schedules no alarm.
                    if (alarmMask != 0) {
                        alarmHours.clear();
                        for (int bit = 1; bit <= (1 << 6); bit <<= 1) {
                            if ((alarmMask & bit) == bit) {
                                alarmHours.add(bit);
                            }
                        }
                        BlockService.this.scheduleAlarm();
                    }
                    startBlocking();
                    break;
                case 2:
                    Log.d("BlockService", "VhostsService: 2. auth verify failed");
                    stopBlocking();
                    break;
                case 4:
                    // Debounce: each change posts its own message, so only the message sent after
                    // 600 ms of quiet goes on; changes at 0 ms and 300 ms give checks at 600 ms
                    // (300 ms elapsed, skipped) and 900 ms (600 ms elapsed, restart).
                    if (System.currentTimeMillis() - lastNetworkChangeTime < 600) {
                        break;
                    }
                    Log.d("BlockService", "Restart VPN because of network changing");
                    sendStopWithRestart(BlockService.this, true);
                    break;

            }
        }
    };

    private void restartSelf() {
        Intent intent = new Intent(BlockService.this, BlockService.class);
        intent.putExtra("stop_vpn", true);
        intent.putExtra("restart", true);
        startService(intent);
    }

    /**
     * States 2 and 4 count as running; onStartCommand treats 2 as still starting and 4 as
     * blocking.
     */
    public static boolean isVpnRunning() {
        return BlockerState.INSTANCE.getState() == 2 ||
                BlockerState.INSTANCE.getState() == 4;
    }

    public static void stopAndRestart(Context context) {
        sendStopWithRestart(context, false);
    }

    /**
     * The "restart" extra is stored in restartPending only when the service is in state 4;
     * stopAndRestart passes false here.
     */
    public static void sendStopWithRestart(Context context, boolean isNetworkChanges) {
        Intent intent = new Intent(context, BlockService.class);
        intent.putExtra("stop_vpn", true);
        intent.putExtra("restart", isNetworkChanges);
        context.startService(intent);
    }

    //Verify the Auth Info, if not yet auth or offline auth failed, unable to start Service
    public final void verifyAuthAndStart() {
        Settings instance = Settings.getInstance(this.getBaseContext());
        String code = instance.getAuthCode();
        Log.d("BlockService", String.format("VhostsService: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s", code, instance.checkNeedOnlineAuth(), instance.checkOnlineAuthState()));

        // Online verification runs only if it is not skipped, an auth code exists, and either an
        // online check is due or the stored online state is false; otherwise the local expiry
        // decides.
        if (!instance.isOnlineAuthSkipped() && !TextUtils.isEmpty(code)
                && (instance.checkNeedOnlineAuth() || !instance.checkOnlineAuthState())) {
            AuthVerifier.verify(this.getBaseContext(), messageHandler);
        } else {
            if (instance.isAuthExpired()) {
                stopBlocking();
            } else {
                Log.d("BlockService", "VhostsService: 4. auth verify success");
                BlockerState.INSTANCE.setState(2);
                if (alarmMask != 0) {
                    alarmHours.clear();
                    for (int bit = 1; bit <= (1 << 6); bit <<= 1) {
                        if ((alarmMask & bit) == bit) {
                            alarmHours.add(bit);
                        }
                    }
                    scheduleAlarm();
                }
                startBlocking();
            }
        }
    }

    /**
     * Connect to VPN and create communication pipes.
     */
    public final void establishVpn() {

        // Scans every installed package for the companion ad-block app; its content provider is
        // queried only when it is present.
        boolean adblockInstalled = false;
        for (PackageInfo info : this.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.packageName.equals("jp.velberia.adblock")) {
                adblockInstalled = true;
                break;
            }
        }
        if (adblockInstalled) {
            Uri str_serial = Uri.parse("content://jp.velberia.adc.share/serial");
            Cursor provider_serial = this.getContentResolver().query(str_serial, new String[]{"*"}, null, null, null);
            if (provider_serial != null) {
                if (provider_serial.moveToFirst()) {
                    // Column 0 of the first serial row sets the serial flag only when it equals 1;
                    // an empty cursor leaves the flag unchanged.
                    BlockerState.INSTANCE.setSerialActive(provider_serial.getInt(0) == 1);
                }
                provider_serial.close();
            }

            Uri str_white = Uri.parse("content://jp.velberia.adc.share/white_list");
            Cursor provider_white = this.getContentResolver().query(str_white, new String[]{"*"}, null, null, null);
            if (provider_white != null) {
                if (provider_white.moveToFirst()) {
                    // Column 0 holds the encrypted list and column 1 the license value used to
                    // derive the key; an empty cursor stores an empty list 3 so no earlier entries
                    // stay.
                    this.storeWhiteList(provider_white.getString(0), provider_white.getString(1));
                } else {
                    ListStorage.getInstance(this).save(new ListItem(3L, ""));
                }
                provider_white.close();
            }

            Uri str_white_url = Uri.parse("content://jp.velberia.adc.share/white_url");
            Cursor provider_white_url = this.getContentResolver().query(str_white_url, new String[]{"*"}, null, null, null);
            if (provider_white_url != null) {
                if (provider_white_url.moveToFirst()) {
                    this.storeWhiteUrlList(provider_white_url.getString(0), provider_white_url.getString(1));
                } else {
                    ListStorage.getInstance(this).save(new ListItem(5L, ""));
                }
                provider_white_url.close();
            }

            Uri str_black_url = Uri.parse("content://jp.velberia.adc.share/black_url");
            Cursor provider_black_url = this.getContentResolver().query(str_black_url, new String[]{"*"}, null, null, null);
            if (provider_black_url != null) {
                if (provider_black_url.moveToFirst()) {
                    this.storeBlackUrlList(provider_black_url.getString(0), provider_black_url.getString(1));
                } else {
                    ListStorage.getInstance(this).save(new ListItem(4L, ""));
                }
                provider_black_url.close();
            }
        }


        // Configure the VPN interface.
        Builder builder = new Builder();
        // A single /32 IPv4 and /128 IPv6 address with a 4096-byte MTU; because routes are added
        // only for DNS server addresses below, only DNS traffic enters the tunnel.
        builder.setBlocking(true).allowBypass().setSession(getString(R.string.app_name))
                .setMtu(4 * 1024)
                .addAddress("10.1.10.1", 32)
                .addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)
                .setConfigureIntent(null);

        List<InetAddress> dns = getDnsServers();
        // An empty list comes from getDnsServers on API levels below 23 or when there is no active
        // network; two public DNS servers and host routes are used instead.
        if (dns.size() == 0) {
            builder.addDnsServer("8.8.8.8");
            builder.addRoute("8.8.8.8", 32);
            builder.addDnsServer("8.8.4.4");
            builder.addRoute("8.8.4.4", 32);
        } else {
            for (InetAddress d : dns) {
                if (d instanceof Inet4Address) {
                    builder.addDnsServer(d);
                    builder.addRoute(d, 32);
                } else if (d instanceof Inet6Address) {
                    builder.addDnsServer(d);
                    builder.addRoute(d, 128);
                }
            }
        }

        try {
            if (adblockInstalled)
                builder.addDisallowedApplication("jp.velberia.adblock");
            // List 6 is filled from defaults when empty; every entry except those starting with
            // "com.ikingsoftjp" is kept out of the tunnel.
            String privatelyApp = ListStorage.getInstance(this).getList(6L);
            if (TextUtils.isEmpty(privatelyApp)) {
                ListUpdater.getInstance().loadDefaults();
                privatelyApp = ListStorage.getInstance(this).getList(6L);
            }
            for (String app : privatelyApp.split("\n")) {
                if (!app.startsWith("com.ikingsoftjp"))
                    builder.addDisallowedApplication(app);
            }
            builder.addDisallowedApplication(getPackageName());
            // In blacklist mode (whiteListEnabled false) the apps in list 3 are also kept out of
            // the tunnel.
            if (!whiteListEnabled) {

                String whiteApp = ListStorage.getInstance(this).getList(3L);
                if (!TextUtils.isEmpty(whiteApp)) {
                    for (String app : whiteApp.split("\n")) {
                        builder.addDisallowedApplication(app);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // establish returns null when the app is not prepared for VPN, and run then stops the
        // service.
        vpnInterface = builder.establish();

        if (vpnInterface != null) {
            FileDescriptor fd = vpnInterface.getFileDescriptor();
            tunInput = new FileInputStream(fd);
            tunOutput = new FileOutputStream(fd);
        }
    }

    /**
     * The three store methods differ only in the ListItem id: 4 for black URLs, 5 for white URLs
     * and 3 for the package whitelist; a failed decryption stores an empty string.
     */
    private void storeBlackUrlList(String encryptUrl, String encryptLicense) {
        String decryptUrl = decryptAes(encryptUrl, KeyCreator.createKey(encryptLicense));
        ListStorage storage = ListStorage.getInstance(this);
        storage.save(new ListItem(4L, decryptUrl));
    }

    private void storeWhiteUrlList(String encryptUrl, String encryptLicense) {
        String decryptUrl = decryptAes(encryptUrl, KeyCreator.createKey(encryptLicense));
        ListStorage storage = ListStorage.getInstance(this);
        storage.save(new ListItem(5L, decryptUrl));
    }

    private void storeWhiteList(String encryptPkgList, String encryptLicense) {
        String decryptedList = decryptAes(encryptPkgList, KeyCreator.createKey(encryptLicense));
        ListStorage storage = ListStorage.getInstance(this);
        storage.save(new ListItem(3L, decryptedList));
    }

    /**
     * Base64-decodes the text and decrypts it with AES in CFB mode using an IV of block-size zero
     * bytes, so the key and IV must match the ones used to encrypt. The key bytes come from the
     * string in the platform charset and must be 16, 24 or 32 bytes long, otherwise
     * InvalidKeyException returns "".
     */
    public final String decryptAes(String aesEncrStr, String cfg_key) {


        byte[] decryptText = Base64.decode(aesEncrStr.getBytes(), Base64.DEFAULT);
        byte[] decryptedText = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec keySpecification = new SecretKeySpec(cfg_key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpecification,
                    new IvParameterSpec(new byte[cipher.getBlockSize()]));
            decryptedText = cipher.doFinal(decryptText);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
        }
        return new String(decryptedText, StandardCharsets.UTF_8);
    }

    public final List<InetAddress> getDnsServers() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        LinkProperties prop = null;
        // getActiveNetwork exists from API 23, so older devices always get an empty list here.
        if (Build.VERSION.SDK_INT >= 23) {
            prop = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        }
        if (prop == null)
            return Collections.emptyList();
        return prop.getDnsServers();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BlockService", "BlockService onCreate");
        // The receiver is unregistered in onDestroy, so each create is paired with exactly one
        // unregister.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Settings.getInstance(this).setVpnServiceRunning(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BlockService", "BlockService onDestroy");
        unregisterReceiver(connectivityReceiver);
        // The alarm's follow-up broadcast is sent before the state is reset to 1 below.
        if (stoppedByAlarm) {
            stoppedByAlarm = false;
            Intent broadcastIntent = new Intent("jp.velberia.kmsplus.set_alarm");
            broadcastIntent.putExtra("white_switch", whiteListEnabled);
            broadcastIntent.putExtra("alarm", alarmMask);
            sendBroadcast(broadcastIntent);
        }
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        BlockerState.INSTANCE.setState(1);
        BlockerState.INSTANCE.setSerialActive(false);
        if (restartPending) {
            restartPending = false;
            Intent broadcastIntent = new Intent("jp.velberia.kmsplus.restart");
            broadcastIntent.putExtra("white_switch", whiteListEnabled);
            broadcastIntent.putExtra("alarm", alarmMask);
            sendBroadcast(broadcastIntent);
        }
        if (dailyCheckTimer != null) {
            dailyCheckTimer.cancel();
            dailyCheckTimer.purge();
            dailyCheckTimer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // A null intent (for example a sticky restart by the system) is ignored and only
        // START_STICKY is returned.
        if (intent != null) {
            if (intent.getBooleanExtra("stop_vpn", false)) {
                Log.i("BlockService", "STR_STOP_VPN: Current status is " + BlockerState.INSTANCE.getState());
                // Any stop request clears the running flag, even while a stop is retried or the
                // service is already idle.
                Settings.getInstance(BlockService.this).setVpnServiceRunning(false);
                switch (BlockerState.INSTANCE.getState()) {
                    case 2:
                        // still starting: retry the stop after 500ms
                        Log.d("BlockService", "Wait 500ms to stop VPN");
                        // The same intent is sent again every 500 ms until the worker reaches
                        // state 4 or the state drops back.
                        new Handler().postDelayed(() -> startService(intent), 500);
                        break;
                    case 4:
                        // running: stop blocking
                        stoppedByAlarm = intent.getBooleanExtra("from_alarm", false);
                        restartPending = intent.getBooleanExtra("restart", false);
                        // Setting state 3 before stopBlocking keeps run's catch block from
                        // reporting the I/O error that closing the tunnel causes.
                        BlockerState.INSTANCE.setState(3);
                        stopBlocking();
                        break;
                    default:
                        Log.d("BlockService", "Stop service!");
                        stopSelf();
                        break;
                }
            } else {
                // service has already been started or is being started
                if (BlockerState.INSTANCE.getState() != 1)
                    return START_STICKY;

                whiteListEnabled = intent.getBooleanExtra("white_switch", false);
                alarmMask = intent.getIntExtra("alarm", 0);

                // Verify Auth Info first
                verifyAuthAndStart();
            }
        }
        return START_STICKY;
    }

    /**
     * Picks the first alarm hour later than the current hour; for example at 15:xx with hours [9,
     * 18] the alarm is today at 18:00:00.000. A result of 24 becomes 00:00 of the next day, and if
     * no hour is later the first hour of the next day is used. Request code 100 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, so only one stop alarm is ever pending.
     */
    public final void scheduleAlarm() {
        Intent stopIntent = new Intent(this, BlockService.class);
        stopIntent.putExtra("stop_vpn", true);
        stopIntent.putExtra("from_alarm", true);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmIntent != null) alarmManager.cancel(alarmIntent);

        alarmIntent = PendingIntent.getService(this, 100, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        boolean nextDay = true;
        for (int j = 0; j != alarmHours.size(); ++j) {
            int hour = CommonUtils.bitToHour(alarmHours.get(j));
            if (currentHour < hour) {
                if (hour == 24) {
                    calendar.add(Calendar.DATE, 1);
                    hour = 0;
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                nextDay = false;
                break;
            }
        }
        if (nextDay) {
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, CommonUtils.bitToHour(alarmHours.get(0)));
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    alarmIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * Replaces any existing DNS-check alarm with one that starts today at 12:00 and repeats every
     * ten days.
     */
    public final void scheduleDnsCheck() {
        Intent dnsAlarm = new Intent(this, DNSCheckScheduleReceiver.class);
        AntiUtils.cancelAlarm(this, "jp.velberia.kmsplus.dnsproxy.schedule_on", dnsAlarm);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        AntiUtils.setRepeatingAlarm(this, "jp.velberia.kmsplus.dnsproxy.schedule_on", calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 10, dnsAlarm);
        Log.d("BlockService", "registered a alarm for dns checking");
    }

    @Override
    public void run() {
        Log.i("BlockService", "Start blocking");

        try {
            // If more than a day has passed since the last online check, an online check runs
            // first and falls back to the local check when it returns false; a failed local check
            // reports event 1 and stops the service.
            if (System.currentTimeMillis() - Settings.getInstance(this).getLastOnlineCheckTime() > AlarmManager.INTERVAL_DAY) {
                if (ListUpdater.getInstance().checkOnline(whiteListEnabled)) {
                } else {
                    if (!BlockerState.INSTANCE.checkLocal(whiteListEnabled)) {
                        BlockerState.INSTANCE.reportEvent(1);
                        stopSelf();
                        return;
                    }
                }
            } else {
                if (!BlockerState.INSTANCE.checkLocal(whiteListEnabled)) {
                    BlockerState.INSTANCE.reportEvent(1);
                    stopSelf();
                    return;
                }
            }
            packetBlocker = new PacketBlocker(this);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from the checks or from creating PacketBlocker reports event 2 before
            // the tunnel exists.
            BlockerState.INSTANCE.reportEvent(2);
            stopSelf();
            return;
        }
        establishVpn();
        if (vpnInterface == null) {
            stopSelf();
            return;
        }
        packetBlocker.start();

        try {
            // State 4 is set only after the tunnel and blocker are running, which lets
            // onStartCommand stop instead of retrying.
            BlockerState.INSTANCE.setState(4);

            startDailyCheck();

            while (vpnThread != null && !vpnThread.isInterrupted()) {
                // Blocking call, process packet one by one
                packetBlocker.process(tunInput, tunOutput);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only errors while still in state 4 are reported as event 3; stops started through
            // onStartCommand have already moved the state to 3.
            if (BlockerState.INSTANCE.getState() == 4) {
                BlockerState.INSTANCE.reportEvent(3);
                stopBlocking();
            }
        } finally {
            // Every exit from the loop ends the service, so onDestroy runs its broadcasts and
            // cleanup.
            stopSelf();
        }
    }

    public final void startBlocking() {

        Log.i("BlockService", "Start blocking");
        // Tears down a previous worker first, so two threads never read the same tunnel.
        stopBlocking();

        vpnThread = new Thread(this, "BlockService");
        vpnThread.start();
        scheduleDnsCheck();
    }

    /**
     * The first run is one day after the tunnel comes up, then every day; the work goes to the
     * shared thread pool so the timer thread is not held by network I/O.
     */
    public final void startDailyCheck() {
        if (dailyCheckTimer != null) {
            dailyCheckTimer.cancel();
            dailyCheckTimer.purge();
        }
        dailyCheckTimer = new Timer();
        dailyCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppContext.getInstance().threadPool.execute(() -> {
                    try {
                        if (ListUpdater.getInstance().checkOnline(whiteListEnabled)) {

                        } else {
                            if (!BlockerState.INSTANCE.checkLocal(whiteListEnabled)) {
                                BlockerState.INSTANCE.reportEvent(1);
                                stopSelf();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }
        }, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY);
    }

    public final void stopBlocking() {

        // Nothing has been started yet, for example on the first startBlocking call, so there is
        // nothing to tear down.
        if (vpnThread == null || packetBlocker == null) {
            return;
        }
        Log.i("BlockService", "Stop blocking");

        // Interrupting and nulling vpnThread ends the loop in run; closing the tunnel unblocks a
        // read that is waiting for a packet.
        vpnThread.interrupt();
        packetBlocker.stop();
        CommonUtils.closeQuietly(vpnInterface);
        ConnectionTracker.reset();
        vpnThread = null;
        cancelDnsCheck();
    }

    public final void cancelDnsCheck() {
        Log.d("BlockService", "unregistered a alarm for dns checking");
        Intent dnsAlarm = new Intent(this, DNSCheckScheduleReceiver.class);
        AntiUtils.cancelAlarm(this, "jp.velberia.kmsplus.dnsproxy.schedule_on", dnsAlarm);
    }

}
