package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	public static class TitledActivity extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTitleRes(R.string.app_name);
			super.onCreate(savedInstanceState);
		}
	}

	@Test
	public void headerShowsTitle() {
		TitledActivity activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.layout_header_title);
		assertEquals("Security", title.getText().toString());
	}
}
