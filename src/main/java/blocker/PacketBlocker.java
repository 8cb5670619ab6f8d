package blocker;

import android.net.VpnService;

import e3.BlacklistItem;
import e3.UrlConstants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;

import storage.ListStorage;
import tracker.ConnectionTracker;

/**
 * The URL blocker's packet loop. Only DNS traffic is routed into the VPN: a query (IPv4, UDP) for
 * a blacklisted host is answered "no such domain", every other query is sent on to the DNS server
 * it was addressed to and the answer written back into the tunnel.
 */
public class PacketBlocker {
    private final VpnService service;
    private volatile boolean running;

    public PacketBlocker(VpnService service) {
        this.service = service;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Reads one packet from the tunnel and answers it. */
    public void process(FileInputStream in, FileOutputStream out) throws IOException {
        byte[] packet = new byte[32767];
        int length = in.read(packet);
        if (length < 28 || !running || (packet[0] >> 4) != 4 || packet[9] != 17) {
            return;
        }
        int ipHeader = (packet[0] & 0x0f) * 4;
        int dnsStart = ipHeader + 8;
        if (length <= dnsStart + 12) {
            return;
        }
        byte[] query = Arrays.copyOfRange(packet, dnsStart, length);
        String host = questionName(query);
        byte[] answer;
        if (host != null && isBlocked(host)) {
            answer = noSuchDomain(query);
        } else {
            answer = forward(query, Arrays.copyOfRange(packet, 16, 20), port(packet, ipHeader + 2));
            if (answer == null) {
                return;
            }
        }
        out.write(reply(packet, ipHeader, answer));
    }

    private static int port(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    /** The name asked for in the first question, lower case; null when it can't be read. */
    static String questionName(byte[] dns) {
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (at < dns.length) {
            int len = dns[at] & 0xff;
            if (len == 0) {
                return name.toString().toLowerCase(Locale.US);
            }
            if (len > 63 || at + 1 + len > dns.length) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(dns, at + 1, len));
            at += 1 + len;
        }
        return null;
    }

    /**
     * A host is blocked when it or a domain above it is on the browser's URL blacklist or the
     * blocked URL list (4), and not on the allowed URL list (5).
     */
    public boolean isBlocked(String host) {
        ListStorage lists = ListStorage.getInstance(service);
        if (matches(host, lists.getList(5L).split("\n"))) {
            return false;
        }
        if (matches(host, lists.getList(4L).split("\n"))) {
            return true;
        }
        for (BlacklistItem item : UrlConstants.getBlacklist(service)) {
            if (matches(host, new String[]{item.getUrl()})) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String host, String[] entries) {
        for (String entry : entries) {
            String blocked = UrlConstants.normalizeUrl(entry);
            int slash = blocked.indexOf('/');
            if (slash >= 0) {
                blocked = blocked.substring(0, slash);
            }
            if (!blocked.isEmpty() && (host.equals(blocked) || host.endsWith("." + blocked))) {
                return true;
            }
        }
        return false;
    }

    /** The query turned into an answer with code 3 (no such domain). */
    static byte[] noSuchDomain(byte[] query) {
        int end = 12;
        while (end < query.length && query[end] != 0) {
            end += 1 + (query[end] & 0xff);
        }
        end = Math.min(end + 5, query.length);
        byte[] answer = Arrays.copyOf(query, end);
        answer[2] = (byte) (0x80 | (query[2] & 0x79));
        answer[3] = (byte) 0x83;
        Arrays.fill(answer, 6, 12, (byte) 0);
        return answer;
    }

    /** Sends the query to its DNS server past the VPN; null when no answer comes. */
    private byte[] forward(byte[] query, byte[] server, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        ConnectionTracker.add(socket);
        try {
            service.protect(socket);
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByAddress(server), port));
            DatagramPacket response = new DatagramPacket(new byte[4096], 4096);
            socket.receive(response);
            return Arrays.copyOf(response.getData(), response.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        } finally {
            ConnectionTracker.remove(socket);
            socket.close();
        }
    }

    /** An IPv4/UDP packet from the query's server back to its sender, holding answer. */
    static byte[] reply(byte[] query, int ipHeader, byte[] answer) {
        byte[] p = new byte[28 + answer.length];
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(query, 16, p, 12, 4);
        System.arraycopy(query, 12, p, 16, 4);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = ~((sum & 0xffff) + (sum >> 16));
        p[10] = (byte) (sum >> 8);
        p[11] = (byte) sum;
        // ports swapped; UDP checksum 0 (none)
        System.arraycopy(query, ipHeader + 2, p, 20, 2);
        System.arraycopy(query, ipHeader, p, 22, 2);
        p[24] = (byte) ((8 + answer.length) >> 8);
        p[25] = (byte) (8 + answer.length);
        System.arraycopy(answer, 0, p, 28, answer.length);
        return p;
    }
}
