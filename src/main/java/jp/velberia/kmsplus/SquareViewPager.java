/*
 * ViewPager whose height is derived from its width through the ratio set with setAspectRatio.
 * Until a non-zero numerator is set, it keeps the height its parent offers.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SquareViewPager extends ViewPager {
	private int ratioNumerator;
	private int ratioDenominator;
	public SquareViewPager(Context context) {
		super(context);
	}

	public SquareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/*高度 = 宽度 / denominator * numerator，正方形为1/1*/
	public void setAspectRatio(int numerator, int denominator) {
		ratioNumerator = numerator;
		ratioDenominator = denominator;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int side = getMeasuredWidth();
		int height = getMeasuredHeight();
		int heightSpec;

		if(ratioNumerator!=0){
			if (EditionConfig.isEdition108()) {
				// Integer division happens first: width 1080 with setAspectRatio(4, 3) gives
				// 1080/3*4 = 1440. Edition 108 ignores the numerator and gives 1080/3*3/2 = 540.
				// Both results are passed on as exact specs.
				heightSpec = side/ratioDenominator*3/2;
			}else{
				heightSpec = side/ratioDenominator*ratioNumerator;
			}
		}else{
			heightSpec = height;
		}
		int widthSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
		heightSpec =  MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY);
		super.onMeasure(widthSpec, heightSpec);
	}
}
