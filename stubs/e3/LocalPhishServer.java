// Stand-in for the phishing check server (an outside web service, not to be had): a small HTTP
// server on this machine that answers GET /warty/phish from a local list of phishing hosts.
// Point the app at it with the system property "phish.server" (h2.AppNavigator.apiServer).
package e3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPhishServer {
    private final ServerSocket socket;
    private final String appKey;
    private final String signKey;
    private final List<String> phishingHosts;

    /** Listens on port (0: any free port) of the loopback address. */
    public LocalPhishServer(int port, String appKey, String signKey, List<String> phishingHosts) throws IOException {
        this.socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        this.appKey = appKey;
        this.signKey = signKey;
        this.phishingHosts = new ArrayList<>(phishingHosts);
        Thread thread = new Thread("LocalPhishServer") {
            @Override
            public void run() {
                serve();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** The address to put in "phish.server". */
    public String getAddress() {
        return "http://localhost:" + socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                String requestLine = in.readLine();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // headers are not needed
                }
                String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
                int status = 404;
                String body = "";
                if (parts.length >= 2 && parts[1].startsWith("/warty/phish?")) {
                    String verdict = check(parts[1]);
                    status = verdict == null ? 403 : 200;
                    body = verdict == null ? "" : verdict;
                }
                byte[] bytes = body.getBytes("UTF-8");
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    /** The answer for a signed request, or null when the key or signature is wrong. */
    private String check(String pathAndQuery) throws IOException {
        int signAt = pathAndQuery.lastIndexOf("&sign=");
        if (signAt < 0) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : pathAndQuery.substring(pathAndQuery.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String expected = PhishCheckClient.sign(pathAndQuery.substring(0, signAt) + signKey);
        if (!appKey.equals(params.get("appkey")) || !expected.equals(params.get("sign")) || params.get("q") == null) {
            return null;
        }
        String url = new String(Base64.getUrlDecoder().decode(URLDecoder.decode(params.get("q"), "UTF-8")), "UTF-8");
        String host = URI.create(url.contains("://") ? url.trim() : "http://" + url.trim()).getHost();
        boolean phishing = host != null && phishingHosts.contains(host.toLowerCase());
        try {
            return new JSONObject().put("url", url).put("is_fish", phishing ? "1" : "0").toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
