package jp.velberia.kmsplus.anti;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import jp.velberia.kmsplus.StatusLabel;

/**
 * Binds what SimpleAdapter can't: a Drawable, a Bitmap or a drawable id (0 leaves the image
 * blank) into an ImageView, and a StatusLabel into a TextView's text and colour.
 */
public class ListViewBinder implements SimpleAdapter.ViewBinder {
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			if (data instanceof Drawable) {
				image.setImageDrawable((Drawable) data);
				return true;
			} else if (data instanceof Bitmap) {
				image.setImageBitmap((Bitmap) data);
				return true;
			} else if (data instanceof Integer) {
				if ((Integer) data == 0) {
					image.setImageDrawable(null);
				} else {
					image.setImageResource((Integer) data);
				}
				return true;
			}
		} else if (view instanceof TextView && data instanceof StatusLabel) {
			StatusLabel label = (StatusLabel) data;
			((TextView) view).setText(label.text);
			((TextView) view).setTextColor(label.color);
			return true;
		}
		return false;
	}
}
