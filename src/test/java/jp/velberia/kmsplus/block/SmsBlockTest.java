package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.List;

import jp.velberia.kmsplus.OperatorState;
import jp.velberia.kmsplus.core.MySmsReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsBlockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int passedOn;

    @Before
    public void setUp() throws Exception {
        BlockTestSupport.reset();
        // As PhoneSafeService registers it: highest priority, the block listener added.
        MySmsReceiver receiver = new MySmsReceiver();
        receiver.addListener(new PhoneBlockSmsReceiver());
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        app.registerReceiver(receiver, filter);
        IntentFilter inbox = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        inbox.setPriority(1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn++;
            }
        }, inbox);
    }

    private List<OperatorState> deliver(String from, String body) throws Exception {
        app.sendOrderedBroadcast(BlockTestSupport.smsIntent(from, body), null);
        BlockTestSupport.settle();
        PhoneBlockSmsManager.getInstance(app).reload();
        return PhoneBlockSmsManager.getInstance(app).getBlockList();
    }

    @Test
    public void smsFromABlockedNumberIsStoredAndNotPassedOn() throws Exception {
        BlockTestSupport.addContact(app, "0312345678", 2, 1);
        List<OperatorState> blocked = deliver("0312345678", "hello there");
        assertEquals(0, passedOn);
        assertEquals(1, blocked.size());
        assertEquals("0312345678", blocked.get(0).address);
        assertEquals("hello there", blocked.get(0).body);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // mode 1 blocks that number's calls only
        BlockTestSupport.addContact(app, "0399990000", 1, 1);
        assertEquals(1, deliver("0399990000", "hi").size());
        assertEquals(1, passedOn);
    }

    @Test
    public void aKeywordBlocksAnSmsFromAnyone() throws Exception {
        BlockStatsLoader.getInstance(app).addKeyword("loan");
        assertEquals(1, deliver("0355556666", "cheap loan today").size());
        assertEquals(1, deliver("0355556666", "see you at six").size());
        assertEquals(1, passedOn);

        BlockSettings.getInstance(app).setKeywordFilterEnabled(false);
        assertEquals(1, deliver("0355556666", "another loan").size());
        assertEquals(2, passedOn);
    }

    @Test
    public void keywordsAddedFromTheSettingsRowBlockAnSms() throws Exception {
        PhoneBlockMainActivity activity = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.activity_phone_block_main_bar)).getChildAt(3)
                .findViewById(R.id.idClickableArea).performClick();
        activity.findViewById(R.id.phone_block_setting_keyword_list).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneBlockSmsKeywordActivity.class.getName(), list.getComponent().getClassName());
        PhoneBlockSmsKeywordActivity keywords = Robolectric.buildActivity(PhoneBlockSmsKeywordActivity.class, list).setup().get();
        BlockTestSupport.settle();
        EditText input = (EditText) keywords.findViewById(R.id.phone_block_sms_keyword_edittext);
        input.setText("loan");
        keywords.findViewById(R.id.phone_block_sms_keyword_addbutton).performClick();
        input.setText("casino");
        keywords.findViewById(R.id.phone_block_sms_keyword_addbutton).performClick();

        assertEquals(1, deliver("0355556666", "free casino chips").size());
        assertEquals(0, passedOn);
    }
}
