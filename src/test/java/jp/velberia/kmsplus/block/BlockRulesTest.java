package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockRulesTest {
    private static final String LISTED = "0311111111", ALLOWED = "0322222222", FRIEND = "0333333333",
            STRANGER = "0344444444";
    private final Application app = RuntimeEnvironment.getApplication();
    private BlockSettings settings;

    @Before
    public void setUp() throws Exception {
        BlockTestSupport.reset();
        Robolectric.setupContentProvider(BlockTestSupport.ContactsProvider.class, ContactsContract.AUTHORITY);
        BlockTestSupport.ContactsProvider.names.put(FRIEND, "Hanako");
        BlockTestSupport.addContact(app, LISTED, 0, 1);
        BlockTestSupport.addContact(app, ALLOWED, 0, 2);
        settings = BlockSettings.getInstance(app);
    }

    /** Which of listed, allowed, friend (a device contact) and stranger have their calls blocked. */
    private String calls() {
        String s = "";
        for (String n : new String[] { LISTED, ALLOWED, FRIEND, STRANGER }) {
            s += BlockChecker2.shouldBlockCall(app, n) ? "B" : "-";
        }
        return s;
    }

    @Test
    public void ruleModesDecideByListsAndContacts() {
        settings.setRuleMode(1, 0);
        assertEquals("B---", calls());
        settings.setRuleMode(1, 1);
        assertEquals("B-BB", calls());
        settings.setRuleMode(1, 2);
        assertEquals("BB-B", calls());
        settings.setRuleMode(1, 3);
        assertEquals("BBBB", calls());
        settings.setRuleMode(1, 4);
        assertEquals("B---", calls());
        settings.setCustomModeOption5(1, true);
        assertEquals("B--B", calls());
        settings.setCustomModeOption3(1, true);
        settings.setCustomModeOption0(1, false);
        assertEquals("B-BB", calls());
        assertFalse(BlockChecker2.shouldBlockSms(app, FRIEND, "hi"));
        settings.setCustomModeOption2(1, true);
        assertTrue(BlockChecker2.shouldBlockSms(app, FRIEND, "hi"));
        // custom mode lets the allow list through before anything else
        settings.setRuleMode(1, 4);
        assertFalse(BlockChecker2.shouldBlockSms(app, ALLOWED, "hi"));
    }

    @Test
    public void theBlockTimeWindowSwitchesToItsOwnRuleMode() {
        settings.setRuleMode(1, 0);
        settings.setRuleMode(2, 3);
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
        settings.setBlockTimeEnabled(true);
        // a window from in two hours to in one hour wraps round the clock and covers now
        settings.setStartTime((hour + 2) % 24, minute);
        settings.setEndTime((hour + 1) % 24, minute);
        assertTrue(BlockChecker2.shouldBlockCall(app, STRANGER));
        settings.setStartTime((hour + 1) % 24, minute);
        settings.setEndTime((hour + 2) % 24, minute);
        assertFalse(BlockChecker2.shouldBlockCall(app, STRANGER));
        settings.setStartTime(hour, minute);
        settings.setEndTime(hour, minute);
        assertTrue(BlockChecker2.shouldBlockCall(app, STRANGER));
        settings.setBlockTimeEnabled(false);
        assertFalse(BlockChecker2.shouldBlockCall(app, STRANGER));
    }
}
