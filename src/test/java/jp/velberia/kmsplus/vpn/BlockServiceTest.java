package jp.velberia.kmsplus.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import blocker.BlockerState;
import blocker.PacketBlocker;

import e3.BlacklistItem;
import e3.UrlConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.dnsProxy.DNSCheckScheduleReceiver;

import model.ListItem;
import storage.ListStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlockServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{PreferenceStore.class, common.Settings.class, ListStorage.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        BlockerState.INSTANCE.setState(1);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void licenceRefusedByTheServerKeepsTheBlockerStopped() throws Exception {
        final PreferenceStore store = PreferenceStore.getInstance(app);
        store.setAuthCode("SERIAL-0001");
        store.setAuthCodeState(true);
        BlockService service = Robolectric.buildService(BlockService.class, new Intent().putExtra("alarm", 0))
                .create().startCommand(0, 1).get();
        waitFor(() -> store.getAuthCode().isEmpty());
        ShadowLooper.idleMainLooper();
        assertFalse(store.isAuthCodeState());
        assertEquals(1, BlockerState.INSTANCE.getState());
        assertFalse(BlockService.isVpnRunning());
        assertNull(service.vpnThread);
    }

    @Test
    public void trialStartsBlockingUpToTheTunnelBuilder() throws Exception {
        final AtomicReference<Throwable> stopped = new AtomicReference<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> stopped.set(e));
        try {
            BlockService service = Robolectric.buildService(BlockService.class, new Intent()).create()
                    .startCommand(0, 1).get();
            assertEquals(2, BlockerState.INSTANCE.getState());
            // the licence check every 10 days
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
            assertEquals(AlarmManager.INTERVAL_DAY * 10, alarm.getIntervalMs());
            service.vpnThread.join(10000);
            // the host has no tunnel: the thread ends in VpnService.Builder, having got past the checks
            boolean builder = false;
            for (StackTraceElement e : stopped.get().getStackTrace()) {
                builder |= e.getClassName().equals("android.net.VpnService$Builder");
            }
            assertTrue(builder);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void dnsCheckRestartsTheRunningBlockerWhenTheLicenceIsRefused() throws Exception {
        final PreferenceStore store = PreferenceStore.getInstance(app);
        Intent tick = new Intent("jp.velberia.kmsplus.dnsproxy.schedule_on");
        new DNSCheckScheduleReceiver().onReceive(app, tick);
        assertNull(shadowOf(app).getNextStartedService());  // blocker not running

        BlockerState.INSTANCE.setState(4);
        store.setAuthCode("SERIAL-0001");
        new DNSCheckScheduleReceiver().onReceive(app, tick);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(BlockService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("stop_vpn", false));
    }

    @Test
    public void blacklistedHostsAreAnsweredNoSuchDomain() throws Exception {
        BlacklistItem item = new BlacklistItem();
        item.setUrl("bad.example.com");
        UrlConstants.insertBlacklistItem(app, item, true);
        ListStorage.getInstance(app).save(new ListItem(5L, "ok.bad.example.com"));
        PacketBlocker blocker = new PacketBlocker(Robolectric.buildService(BlockService.class).create().get());
        assertTrue(blocker.isBlocked("ads.bad.example.com"));
        assertFalse(blocker.isBlocked("notbad.example.com"));
        assertFalse(blocker.isBlocked("ok.bad.example.com"));

        byte[] dns = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
                3, 'a', 'd', 's', 3, 'b', 'a', 'd', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1};
        byte[] packet = new byte[28 + dns.length];
        packet[0] = 0x45;
        packet[9] = 17;
        byte[] from = {10, 1, 10, 1};
        byte[] to = {10, 1, 10, 2};
        System.arraycopy(from, 0, packet, 12, 4);
        System.arraycopy(to, 0, packet, 16, 4);
        packet[20] = (byte) 0xc0;  // source port 49153
        packet[21] = 0x01;
        packet[23] = 53;
        System.arraycopy(dns, 0, packet, 28, dns.length);
        File in = File.createTempFile("tun-in", ".bin");
        File out = File.createTempFile("tun-out", ".bin");
        Files.write(in.toPath(), packet);
        blocker.start();
        try (FileInputStream tunIn = new FileInputStream(in); FileOutputStream tunOut = new FileOutputStream(out)) {
            blocker.process(tunIn, tunOut);
        }
        byte[] reply = Files.readAllBytes(out.toPath());
        assertArrayEquals(to, java.util.Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(from, java.util.Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, reply[21]);
        assertEquals(0x12, reply[28]);
        assertEquals(3, reply[31] & 0x0f);  // NXDOMAIN
        assertEquals(0x80, reply[30] & 0x80);  // an answer
    }
}
