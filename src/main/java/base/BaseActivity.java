package base;

import androidx.fragment.app.FragmentActivity;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.TitleBar;

/**
 * Other-version base screen for fragment hosts whose layout holds a TitleBar.
 */
public class BaseActivity extends FragmentActivity {

    public TitleBar getTitleBar() {
        return (TitleBar) findViewById(R.id.title_bar);
    }
}
