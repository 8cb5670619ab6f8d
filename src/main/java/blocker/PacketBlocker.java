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
 * The URL blocker's packet loop. Only DNS traffic is routed into the VPN: a query (UDP over IPv4
 * or IPv6) for a blacklisted host is answered "no such domain", every other query is sent on to the
 * DNS server it was addressed to and the answer written back into the tunnel.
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
        boolean v6 = (packet[0] >> 4) == 6;
        if (length < 28 || !running || (!v6 && (packet[0] >> 4) != 4) || packet[v6 ? 6 : 9] != 17) {
            return;
        }
        int ipHeader = v6 ? 40 : (packet[0] & 0x0f) * 4;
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
            answer = forward(query, Arrays.copyOfRange(packet, v6 ? 24 : 16, v6 ? 40 : 20),
                    port(packet, ipHeader + 2));
            if (answer == null) {
                return;
            }
        }
        out.write(v6 ? reply6(packet, answer) : reply(packet, ipHeader, answer));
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
        int sum = checksum(p, 0, 20, 0);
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

    /** An IPv6/UDP packet from the query's server back to its sender, holding answer. */
    static byte[] reply6(byte[] query, byte[] answer) {
        byte[] p = new byte[48 + answer.length];
        p[0] = 0x60;
        p[4] = p[44] = (byte) ((8 + answer.length) >> 8);
        p[5] = p[45] = (byte) (8 + answer.length);
        p[6] = 17;
        p[7] = 64;
        System.arraycopy(query, 24, p, 8, 16);
        System.arraycopy(query, 8, p, 24, 16);
        System.arraycopy(query, 42, p, 40, 2);
        System.arraycopy(query, 40, p, 42, 2);
        System.arraycopy(answer, 0, p, 48, answer.length);
        // UDP checksum over the pseudo-header (addresses, UDP length, next header) and the datagram
        int sum = checksum(p, 8, p.length, 17 + 8 + answer.length);
        sum = sum == 0 ? 0xffff : sum;  // 0 would mean "no checksum", not allowed over IPv6
        p[46] = (byte) (sum >> 8);
        p[47] = (byte) sum;
        return p;
    }

    /** The ones' complement of the ones' complement sum of p[from, to) and sum (IP and UDP). */
    private static int checksum(byte[] p, int from, int to, int sum) {
        for (int i = from; i < to; i += 2) {
            sum += ((p[i] & 0xff) << 8) | (i + 1 < to ? p[i + 1] & 0xff : 0);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        return ~((sum & 0xffff) + (sum >> 16)) & 0xffff;
    }
}
