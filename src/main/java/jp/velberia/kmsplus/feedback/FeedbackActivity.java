package jp.velberia.kmsplus.feedback;

import android.app.Activity;
import android.os.Bundle;

import jp.velberia.kmsplus.PhoneSafeSetActivity;

/**
 * The feedback tile: opens the feedback mail the settings screen sends, then closes.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneSafeSetActivity.sendFeedbackMail(this);
        finish();
    }
}
