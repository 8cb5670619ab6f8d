package jp.velberia.kmsplus;

import android.content.Context;
import android.widget.ImageView;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * A title/description row with an on/off switch image; a click (recycle) flips the image.
 */
public class SwitchSettingItem extends ArrowItemView {

	private boolean on;
	private ImageView switchView;

	public SwitchSettingItem(Context context, String title, String desc, boolean on) {
		super(context, title, desc, null);
		switchView = (ImageView) getView().findViewById(R.id.layout_mtt_mbt_rt_ri_rimage);
		setOn(on);
	}

	@Override
	public void recycle() {
		setOn(!on);
	}

	private void setOn(boolean on) {
		this.on = on;
		switchView.setBackgroundResource(on ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
	}
}
