package jp.velberia.kmsplus.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the stack trace that CrashHandler hands over in "bug.message".
 */
public class BugActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("bug.message"));
		setContentView(text);
	}
}
