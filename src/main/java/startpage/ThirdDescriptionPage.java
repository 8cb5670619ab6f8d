package startpage;

import android.app.Activity;

import com.ikingsoftjp.mguardprooem12.R;

public class ThirdDescriptionPage extends DescriptionPage {

    public ThirdDescriptionPage(Activity activity) {
        super(activity, R.drawable.app_lock, R.string.start_description_title3, R.string.start_description_text3);
    }
}
