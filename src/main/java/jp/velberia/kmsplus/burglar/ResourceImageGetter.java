package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Html.ImageGetter for &lt;img src="name"&gt;: the drawable resource of that name.
 */
public class ResourceImageGetter implements Html.ImageGetter {
    private Activity activity;

    public ResourceImageGetter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Drawable getDrawable(String source) {
        int id = activity.getResources().getIdentifier(source, "drawable", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        Drawable drawable = activity.getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
