/*
 * Relative layout whose background selector is chosen the same way in all three constructors, with
 * its own drawable for edition 104. During measurement it forces the width to an exact spec of the
 * width the parent allows, and derives the height spec from it.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ikingsoftjp.mguardprooem12.R;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
		super(context);
		if(EditionConfig.isEdition104()){
			this.setBackgroundResource(R.drawable.main_pager_listitem_selector_oem12);
		} else{
			this.setBackgroundResource(R.drawable.main_pager_listitem_selector);
		}
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(EditionConfig.isEdition104()){
			this.setBackgroundResource(R.drawable.main_pager_listitem_selector_oem12);
		} else{
			this.setBackgroundResource(R.drawable.main_pager_listitem_selector);
		}
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(EditionConfig.isEdition104()){
			this.setBackgroundResource(R.drawable.main_pager_listitem_selector_oem12);
		} else{
			this.setBackgroundResource(R.drawable.main_pager_listitem_selector);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with a minimum of 0 takes the size each parent spec offers. For a width
		// of 300 px, outside edition 108 the same exact 300 spec is used as the height, making the
		// cell 300 by 300.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int side = getMeasuredWidth();
		int hight = getMeasuredHeight();
		int widthSpec;
		int heightSpec;
		if (EditionConfig.isEdition108()) {
			widthSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
			heightSpec = widthSpec / 100;
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
			heightSpec = widthSpec;
		}

		super.onMeasure(widthSpec, heightSpec);
	}

}
