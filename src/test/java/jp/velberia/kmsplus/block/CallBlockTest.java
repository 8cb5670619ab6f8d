package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.core.CallStateDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockTestSupport.EndCallShadow.class)
public class CallBlockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        BlockTestSupport.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        BlockTestSupport.addContact(app, "0312345678", 0, 1);
    }

    @Test
    public void ringingCallFromABlockedNumberIsEnded() {
        CallStateDispatcher dispatcher = new CallStateDispatcher();
        dispatcher.addListener(new PhoneBlockCallListener(app));
        telephony.listen(dispatcher, PhoneStateListener.LISTEN_CALL_STATE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "03-1234-5678");
        assertEquals(1, BlockTestSupport.EndCallShadow.ended);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0399990000");
        assertEquals(1, BlockTestSupport.EndCallShadow.ended);

        BlockSettings.getInstance(app).setBlockingEnabled(false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        assertEquals(1, BlockTestSupport.EndCallShadow.ended);
    }

    @Test
    public void phoneStateBroadcastEndsTheCallToo() {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        new PhoneBlockCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0312345678"));
        assertEquals(1, BlockTestSupport.EndCallShadow.ended);
    }

    @Test
    public void customRuleFromSettingsOpensItsOptionsAndATickedOneEndsUnknownCallers() {
        CallStateDispatcher dispatcher = new CallStateDispatcher();
        dispatcher.addListener(new PhoneBlockCallListener(app));
        telephony.listen(dispatcher, PhoneStateListener.LISTEN_CALL_STATE);
        PhoneBlockMainActivity activity = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.activity_phone_block_main_bar)).getChildAt(3)
                .findViewById(R.id.idClickableArea).performClick();
        activity.findViewById(R.id.phone_block_setting_rule_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Intent custom = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneBlockCustomModeEditActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals(1, custom.getIntExtra("type", 0));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0399990000");
        assertEquals(0, BlockTestSupport.EndCallShadow.ended);
        // "Calls from unknown numbers" is the last option.
        ListView options = (ListView) Robolectric.buildActivity(PhoneBlockCustomModeEditActivity.class, custom)
                .setup().get().findViewById(R.id.phone_block_custom_mode_listview);
        options.performItemClick(options.getAdapter().getView(5, null, options), 5, 5);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0377778888");
        assertEquals(1, BlockTestSupport.EndCallShadow.ended);
    }
}
