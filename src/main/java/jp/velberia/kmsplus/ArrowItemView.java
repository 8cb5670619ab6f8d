/*
 * List row that inflates a fixed layout showing a title, optional middle and right texts, and a
 * right-arrow image. Each setter stores its value and writes it straight into the matching
 * TextView, so the view always matches the last call. getView returns the single inflated root,
 * and recycle releases nothing.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public class ArrowItemView extends ListItem {

	private Context context 	= null;
	private String title		= null;
	private String middleText	= null;
	private String rightText	= null;

	private View rootView = null;

	public ArrowItemView(Context context, String title,
			String middleText, String rightText) {
		this.context = context;	
		// Inflating with no parent means the layout root's own layout_ attributes are not applied
		// until a container adds the view.
		rootView = ((LayoutInflater) this.context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.layout_mtt_mbt_rt_ri, null);

		setTitle(title);
		setMiddleText(middleText);
		setRightText(rightText);

		ImageView ii = (ImageView)rootView.findViewById(R.id.layout_mtt_mbt_rt_ri_rimage);
		ii.setBackgroundResource(R.drawable.arrow_right);
	}

	/* override for ListItem */
	@Override
	public View getView() {
		return rootView;
	}

	/* override for ListItem */
	@Override
	public void recycle() {
	}

	/* title text */
	public void setTitle(String title) {
		this.title = title;

		TextView text = (TextView)rootView.findViewById(R.id.layout_mtt_mbt_rt_ri_mttext);
		text.setText(this.title);
	}

	/* middle text */
	public void setMiddleText(String middleText) {
		this.middleText = middleText;

		TextView text = (TextView)rootView.findViewById(R.id.layout_mtt_mbt_rt_ri_mbtext);

		// Only null hides the middle text. An empty string keeps the view visible but blank.
		text.setVisibility(this.middleText == null ? View.GONE: View.VISIBLE);
		text.setText(this.middleText == null ? "" : this.middleText);
	}

	/* right text */
	public void setRightText(String rightText) {
		this.rightText = rightText;

		TextView text = (TextView)rootView.findViewById(R.id.layout_mtt_mbt_rt_ri_rtext);
		// Behaves like setMiddleText: null gives GONE and clears the text, and any other value
		// shows it.
		text.setVisibility(this.rightText == null ? View.GONE : View.VISIBLE);
		text.setText(this.rightText == null ? "" : this.rightText);
	}

}
