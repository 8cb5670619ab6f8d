package jp.velberia.kmsplus.safeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.accessibility.AccessibilityEvent;

import com.ikingsoftjp.mguardprooem12.R;

import e3.LocalPhishServer;

import h2.AppNavigator;

import java.util.Arrays;

import jp.velberia.kmsplus.GlobalScanService;
import jp.velberia.kmsplus.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhishingCheckTest {
    private LocalPhishServer server;
    private GlobalScanService service;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field f = PreferenceStore.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        server = new LocalPhishServer(0, AppNavigator.appKey, AppNavigator.signKey, Arrays.asList("phish.example.com"));
        AppNavigator.apiServer = server.getAddress();
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setPhishingSwitch(true);
        service = Robolectric.buildService(GlobalScanService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Chrome's address bar shows url; waits for the server's answer to be handled. */
    private AlertDialog browse(String pkg, String url) throws InterruptedException {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(pkg);
        event.getText().add(url);
        service.onAccessibilityEvent(event);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                break;
            }
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listedUrlInChromeShowsWarning() throws Exception {
        AlertDialog warning = browse("com.android.chrome", "https://phish.example.com/login");
        assertEquals(service.getString(R.string.browser_phishing_check), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void safeUrlOtherBrowserOrSwitchOffShowNothing() throws Exception {
        assertNull(browse("com.android.chrome", "https://news.example.com/"));
        assertNull(browse("com.example.otherbrowser", "https://phish.example.com/login"));
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setPhishingSwitch(false);
        assertNull(browse("com.android.chrome", "https://phish.example.com/login"));
    }
}
