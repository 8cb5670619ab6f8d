package jp.velberia.kmsplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.ikingsoftjp.mguardprooem12.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private static final byte[] APK = "new apk".getBytes();
    private HttpServer server;
    private String path;
    private boolean chunked;

    /** The update server's host name is sent to a server on this machine, acting as its proxy. */
    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                path = exchange.getRequestURI().getPath();
                byte[] body = path.endsWith(".apk") ? APK
                        : "<u><v>301</v><c>1</c><url>http://update.example/app.apk</url></u>".getBytes();
                exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        EditionConfig.setEdition(EditionConfig.EDITION_100);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        EditionConfig.setEdition(EditionConfig.EDITION_300);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        Intent intent = new Intent().putExtra("update", true);
        final PhoneSafeSetActivity activity = Robolectric.buildActivity(PhoneSafeSetActivity.class, intent).setup().get();
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null;
            }
        });
        assertEquals("/update/v_100_1.4", path);

        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        final File apk = PreferenceStore.getInstance(activity).getCacheFile("update.apk");
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastRequestedPermission() != null;
            }
        });

        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void versionInfoSentInChunksStillOffersTheUpdate() throws Exception {
        chunked = true;
        Intent intent = new Intent().putExtra("update", true);
        Robolectric.buildActivity(PhoneSafeSetActivity.class, intent).setup();
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null;
            }
        });
        assertEquals("/update/v_100_1.4", path);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.positive_button));
    }
}
