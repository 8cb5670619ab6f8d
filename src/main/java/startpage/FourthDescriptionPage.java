package startpage;

import android.app.Activity;

import com.ikingsoftjp.mguardprooem12.R;

public class FourthDescriptionPage extends DescriptionPage {

    public FourthDescriptionPage(Activity activity) {
        super(activity, R.drawable.permission, R.string.start_description_title4, R.string.start_description_text4);
    }
}
