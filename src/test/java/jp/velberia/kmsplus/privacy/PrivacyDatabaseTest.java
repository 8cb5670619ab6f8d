package jp.velberia.kmsplus.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import jp.velberia.kmsplus.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void numbersMatchAcrossFormatsAndDatabasesStayApart() {
        PrivacyDatabase.PrivacyContact contact = new PrivacyDatabase.PrivacyContact();
        contact.addContact("090-1234-5678", "Alice", 0);
        PrivacyDatabase.insertContact(app, "privacy.db", contact, 0, true, false);

        long id = PrivacyDatabase.findContactId(app, "09012345678");
        assertTrue(id > 0);
        assertEquals(id, PrivacyDatabase.queryNumber(app, "090 1234 5678"));
        assertEquals(-1, PrivacyDatabase.findContactId(app, "0311112222"));
        assertEquals(-1, PrivacyDatabase.findNumberInDb(app, "block.db", "09012345678"));
        assertEquals(-1, PrivacyDatabase.queryNumberInDb(app, "privacy_fake.db", "09012345678"));
    }

    @Test
    public void filterRequestChangesTheInterruptionFilter() {
        Intent intent = NotificationListener.createFilterIntent(app, NotificationManager.INTERRUPTION_FILTER_NONE);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class, intent).create().startCommand(0, 1).get();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());
    }
}
