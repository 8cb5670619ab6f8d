package startpage;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * One intro page of the first start: a picture, a title and a text. The view is made when the
 * pager first asks for it and handed back on destroy.
 */
public abstract class DescriptionPage {
    private final Activity activity;
    private final int imageRes;
    private final int titleRes;
    private final int textRes;
    private View view;

    protected DescriptionPage(Activity activity, int imageRes, int titleRes, int textRes) {
        this.activity = activity;
        this.imageRes = imageRes;
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    public View getView() {
        if (view == null) {
            view = View.inflate(activity, R.layout.layout_start_description_page, null);
            ((ImageView) view.findViewById(R.id.start_description_image)).setImageResource(imageRes);
            ((TextView) view.findViewById(R.id.start_description_title)).setText(titleRes);
            ((TextView) view.findViewById(R.id.start_description_text)).setText(textRes);
        }
        return view;
    }

    public View onDestroy() {
        View destroyed = view;
        view = null;
        return destroyed;
    }
}
