package startpage;

import android.app.Activity;

import com.ikingsoftjp.mguardprooem12.R;

public class SecondDescriptionPage extends DescriptionPage {

    public SecondDescriptionPage(Activity activity) {
        super(activity, R.drawable.short_cut_privacy_protection, R.string.start_description_title2, R.string.start_description_text2);
    }
}
