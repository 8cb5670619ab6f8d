/*
 * Abstract base screen for one remote-control feature, whose header is driven by three optional
 * strings. Subclasses store an explanation, an attention note and a command code through the
 * setters. onCreate sets the content layout, runs the base onCreate, and then calls setupHeader,
 * which copies each non-empty string into its view. The setters must therefore run before
 * setupHeader, for example in the subclass constructor; a later call no longer changes the header.
 * The test button always routes to onTestClicked.
 */
package jp.velberia.kmsplus.burglar;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.BaseActivity;

public abstract class BurglarControlActivity extends BaseActivity {
    private String explain;
    private String attention;
    private String code;

    private void setupHeader() {
        if (!TextUtils.isEmpty(explain)) {
            TextView view = (TextView) findViewById(R.id.layout_phone_burglar_explain);
            view.setText(explain);
        }

        if (!TextUtils.isEmpty(attention)) {
            TextView view = (TextView) findViewById(R.id.layout_phone_burglar_attention);
            view.setText(attention);
            // setFlags replaces the paint's whole flag set with the underline flag, rather than
            // adding it to the flags already set.
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        if (!TextUtils.isEmpty(code)) {
            // The code row is made visible only when a non-empty code was set; otherwise its
            // visibility is left as the layout defines it.
            findViewById(R.id.layout_phone_burglar_code_layout).setVisibility(View.VISIBLE);
            TextView view = (TextView) findViewById(R.id.layout_phone_burglar_code);
            view.setText(code);
        }

        Button button = (Button) findViewById(R.id.layout_phone_burglar_test_button);
        button.setText(R.string.test);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTestClicked(v);
            }
        });
    }

    /**
     * By default this only shows the "code sent" toast. Override it to change what the test button
     * does.
     */
    protected void onTestClicked(View v) {
        showToastRes(R.string.phone_control_code_sended);
    }

    protected void setExplain(String content) {
        explain = content;
    }

    protected void setAttention(String content) {
        attention = content;
    }

    protected void setCode(String code) {
        this.code = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content layout is set before the base onCreate, and setupHeader runs last, so the
        // views it looks up by id are already in place.
        setContentLayout(R.layout.layout_phone_burglar_control);
        super.onCreate(savedInstanceState);
        setupHeader();
    }
}
