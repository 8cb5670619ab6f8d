/*
 * A ListView that picks a rounded-corner selector for the row a touch lands on, and can size
 * itself to show every row. On each ACTION_DOWN it compares the touched row with the first and
 * last adapter positions. It sets the matching selector before ListView handles the event.
 * fitHeightToContent measures all rows through the adapter and writes the total into the layout
 * params. It must run after an adapter is set and the view has layout params.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

public class CornerListView extends ListView
{

	public CornerListView(Context context)
	{
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) 
	{  
		super(context, attrs);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Each row is measured with spec 0, which is MeasureSpec.UNSPECIFIED with size 0. Dividers
	 * count only between rows: 3 rows of 48 px with a 2 px divider give 3*48 + 2*2 = 148. A
	 * missing or empty adapter leaves the height unchanged.
	 */
	public void fitHeightToContent()
	{
		ListAdapter adapter = getAdapter();
		if (adapter == null) return;
		int cnt = adapter.getCount();
		if (cnt == 0) return;
		int totalHeight = 0;
		for (int i=0; i<cnt; i++){
			View listItem = adapter.getView(i, null, this);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = totalHeight + (this.getDividerHeight())*(cnt-1);
		this.setLayoutParams(params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN picks a selector. That case falls into default, which just breaks. The
		// return value always comes from ListView, so this method never intercepts an event by
		// itself.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum == AdapterView.INVALID_POSITION)
				break;
			else {
				if (itemnum == 0) {// 点击的是第一项
					// With a single row, position 0 is both first and last, so it gets the fully
					// rounded selector.
					if (itemnum == (getAdapter().getCount() - 1))// 如果也是最后一项
					{
						setSelector(R.drawable.list_corner_round);
					} else {
						setSelector(R.drawable.list_corner_round_top);
					}
				} else if (itemnum == (getAdapter().getCount() - 1))// 点击的是最后一项
				{
					setSelector(R.drawable.list_corner_round_bottom);
				} else// 点击的是中间
				{
					setSelector(R.drawable.list_corner_shape);
				}
			}
		}
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

}
