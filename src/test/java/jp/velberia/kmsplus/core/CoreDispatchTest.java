package jp.velberia.kmsplus.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.block.BlockListLoader;
import jp.velberia.kmsplus.block.BlockTestSupport;
import jp.velberia.kmsplus.privacy.PrivacyTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreDispatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        BlockTestSupport.reset();
    }

    private BaseObserver observer(final String name) {
        return new BaseObserver() {
            @Override
            public void handleChange(Context context) {
                calls.add(name);
            }
        };
    }

    private CallStateListener listener(final String name, final boolean handled) {
        return new CallStateListener() {
            @Override
            public boolean handleCallState(int state, String number) {
                calls.add(name + number);
                return handled;
            }
        };
    }

    @Test
    public void smsChangesReachEveryObserverAndCallStatesStopAtTheFirstHandler() {
        ContentChangeDispatcher dispatcher = new ContentChangeDispatcher(app, new Handler(Looper.getMainLooper()));
        dispatcher.addObserver(observer("a"));
        dispatcher.addObserver(observer("b"));
        app.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, dispatcher);
        app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        shadowOf(Looper.getMainLooper()).idle();

        CallStateDispatcher callDispatcher = new CallStateDispatcher();
        callDispatcher.addListener(listener("x", true));
        callDispatcher.addListener(listener("y", false));
        callDispatcher.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "1");
        assertEquals("[a, b, x1]", calls.toString());
    }

    @Test
    public void callLogChangeRemovesTheBlockedCallSinceItRang() throws Exception {
        BlockTestSupport.addContact(app, "0312345678", 0, 1);
        BlockListLoader.getInstance(app).setRingingTime(System.currentTimeMillis() - 3000);
        Robolectric.setupContentProvider(PrivacyTestSupport.CallLogProvider.class, CallLog.AUTHORITY);
        PrivacyTestSupport.logCall(app, "0312345678", System.currentTimeMillis());
        PrivacyTestSupport.logCall(app, "0399990000", System.currentTimeMillis());

        new CallLogObserver(app, new Handler(Looper.getMainLooper())).onChange(false);
        Cursor left = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER }, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("0399990000", left.getString(0));
        left.close();
    }

    @Test
    public void sentSmsResultIsToasted() {
        Intent sent = new Intent("jp.velberia.kmsplus.send_sms").setPackage(app.getPackageName());
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The message was sent.", ShadowToast.getTextOfLatestToast());
        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The message could not be sent.", ShadowToast.getTextOfLatestToast());
    }
}
