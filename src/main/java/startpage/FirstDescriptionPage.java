package startpage;

import android.app.Activity;

import com.ikingsoftjp.mguardprooem12.R;

public class FirstDescriptionPage extends DescriptionPage {

    public FirstDescriptionPage(Activity activity) {
        super(activity, R.drawable.short_cut_anti_scan, R.string.start_description_title1, R.string.start_description_text1);
    }
}
