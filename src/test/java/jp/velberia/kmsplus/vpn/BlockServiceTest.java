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
import android.net.VpnService;

import blocker.BlockerState;
import blocker.PacketBlocker;

import e3.BlacklistItem;
import e3.UrlConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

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
        blocker.start();
        byte[] reply = throughTunnel(blocker, packet);
        assertArrayEquals(to, java.util.Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(from, java.util.Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, reply[21]);
        assertEquals(0x12, reply[28]);
        assertEquals(3, reply[31] & 0x0f);  // NXDOMAIN
        assertEquals(0x80, reply[30] & 0x80);  // an answer
    }

    /** Hands packet to the blocker as the tunnel would and returns what it writes back. */
    private static byte[] throughTunnel(PacketBlocker blocker, byte[] packet) throws Exception {
        File in = File.createTempFile("tun-in", ".bin");
        File out = File.createTempFile("tun-out", ".bin");
        Files.write(in.toPath(), packet);
        try (FileInputStream tunIn = new FileInputStream(in); FileOutputStream tunOut = new FileOutputStream(out)) {
            blocker.process(tunIn, tunOut);
        }
        return Files.readAllBytes(out.toPath());
    }

    /** Robolectric's VpnService protects TCP sockets only; the DNS forwarder's UDP socket likewise. */
    @Implements(VpnService.class)
    public static class UdpProtectShadow extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Test
    @Config(shadows = UdpProtectShadow.class)
    public void ipv6QueriesAreAnsweredInTheTunnel() throws Exception {
        BlacklistItem item = new BlacklistItem();
        item.setUrl("bad.example.com");
        UrlConstants.insertBlacklistItem(app, item, true);
        PacketBlocker blocker = new PacketBlocker(Robolectric.buildService(BlockService.class).create().get());
        blocker.start();
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("::1", 0))) {
            Thread dns = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    server.receive(query);
                    byte[] answer = java.util.Arrays.copyOf(query.getData(), query.getLength());
                    answer[2] |= (byte) 0x80;
                    server.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            dns.start();
            byte[] blocked = queryOverIpv6(blocker, "ads.bad.example.com", server.getLocalPort());
            assertEquals(3, blocked[51] & 0x0f);  // NXDOMAIN, made in the tunnel
            byte[] forwarded = queryOverIpv6(blocker, "www.example.com", server.getLocalPort());
            dns.join(5000);
            assertEquals(0x80, forwarded[50] & 0x80);  // the server's answer
            assertEquals(0, forwarded[51] & 0x0f);
            assertEquals('w', forwarded[61]);
        }
    }

    /** Puts a DNS query for name from ::1 port 49153 to ::1 port into the tunnel; returns the reply. */
    private static byte[] queryOverIpv6(PacketBlocker blocker, String name, int port) throws Exception {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        dns.write(new byte[]{0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.write(label.getBytes());
        }
        dns.write(new byte[]{0, 0, 1, 0, 1});
        byte[] packet = new byte[48 + dns.size()];
        packet[0] = 0x60;
        packet[5] = (byte) (8 + dns.size());
        packet[6] = 17;
        byte[] loopback = InetAddress.getByName("::1").getAddress();
        System.arraycopy(loopback, 0, packet, 8, 16);
        System.arraycopy(loopback, 0, packet, 24, 16);
        packet[40] = (byte) 0xc0;  // source port 49153
        packet[41] = 0x01;
        packet[42] = (byte) (port >> 8);
        packet[43] = (byte) port;
        packet[45] = packet[5];
        System.arraycopy(dns.toByteArray(), 0, packet, 48, dns.size());
        byte[] reply = throughTunnel(blocker, packet);
        assertEquals(0x60, reply[0] & 0xf0);
        assertEquals(17, reply[6]);
        assertArrayEquals(new byte[]{(byte) (port >> 8), (byte) port, (byte) 0xc0, 0x01},
                java.util.Arrays.copyOfRange(reply, 40, 44));  // ports swapped
        assertEquals(0x12, reply[48]);
        // the UDP checksum over the pseudo-header and the datagram adds up to 0xffff
        int sum = 17 + reply.length - 40;
        for (int i = 8; i < reply.length; i += 2) {
            sum += ((reply[i] & 0xff) << 8) | (i + 1 < reply.length ? reply[i + 1] & 0xff : 0);
        }
        while (sum > 0xffff) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        assertEquals(0xffff, sum);
        return reply;
    }
}
