package jp.velberia.kmsplus.startDescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import common.DeviceIdStore;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.PreferenceStore;
import user.UserTypeManager;

@RunWith(RobolectricTestRunner.class)
public class StartDescriptionActivityTest {

    @Before
    public void setUp() {
        // The user-type and serial steps run for the 100s editions.
        EditionConfig.setEdition(EditionConfig.EDITION_100);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void restoreEdition() {
        EditionConfig.setEdition(EditionConfig.EDITION_300);
    }

    private static String runToEnd(StartDescriptionActivity activity) {
        activity.findViewById(R.id.startup_set_access).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void pagesThenPermissionsEndAtSerialEntryForAnUnpaidUser() {
        StartDescriptionActivity activity = Robolectric.buildActivity(StartDescriptionActivity.class).setup().get();
        assertEquals(4, activity.viewPager.getAdapter().getCount());
        assertEquals("Virus scan", ((TextView) activity.pages.get(0).getView().findViewById(R.id.start_description_title)).getText().toString());

        activity.findViewById(R.id.startup_skip).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startup_set_access).getVisibility());

        assertEquals(OnlineAuthActivity.class.getName(), runToEnd(activity));
        assertFalse(DeviceIdStore.get(activity).isEmpty());
        assertEquals(2, UserTypeManager.getUserType(activity));
    }

    @Test
    public void handedSerialIsRefusedAndNotKept() throws InterruptedException {
        Intent intent = new Intent().putExtra("sn_code", "ABCD-1234");
        StartDescriptionActivity activity = Robolectric.buildActivity(StartDescriptionActivity.class, intent).setup().get();
        activity.viewPager.setCurrentItem(3);

        activity.findViewById(R.id.startup_set_access).performClick();
        // The serial is checked by an AsyncTask on a worker thread.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(OnlineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", PreferenceStore.getInstance(activity).getAuthCode());
    }
}
