package tracker;

import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * The sockets the URL blocker has open to DNS servers, so that stopping it ends every one.
 */
public class ConnectionTracker {
    private static final Set<DatagramSocket> sockets = new HashSet<>();

    public static synchronized void add(DatagramSocket socket) {
        sockets.add(socket);
    }

    public static synchronized void remove(DatagramSocket socket) {
        sockets.remove(socket);
    }

    public static synchronized void reset() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }
}
