package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose current group header stays pinned at the top while its children
 * scroll, and is pushed up by the next group. Tapping the pinned header collapses its group.
 */
public class IphoneTreeView extends ExpandableListView implements AbsListView.OnScrollListener,
		ExpandableListView.OnGroupClickListener {

	/**
	 * Implemented by the adapter. Header states: 0 hidden, 1 shown, 2 pushed up by the next group.
	 */
	public interface TreeGroupCallback {
		int getHeaderState(int groupPosition, int childPosition);

		void updateGroupHeader(View header, int groupPosition, int childPosition, int alpha);

		int getGroupIndicatorState(int groupPosition);

		void setGroupIndicatorState(int groupPosition, int state);
	}

	private TreeGroupCallback callback;
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public IphoneTreeView(Context context) {
		super(context);
		init();
	}

	public IphoneTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnScrollListener(this);
		setOnGroupClickListener(this);
	}

	public void setHeaderView(View view) {
		headerView = view;
		if (view != null) {
			view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		callback = (adapter instanceof TreeGroupCallback) ? (TreeGroupCallback) adapter : null;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if (callback != null) {
			callback.setGroupIndicatorState(groupPosition, isGroupExpanded(groupPosition) ? 0 : 1);
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			updateHeader();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHeader();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void updateHeader() {
		headerVisible = false;
		if (headerView == null || callback == null || getChildCount() == 0) {
			return;
		}
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		if (group < 0) {
			return;
		}
		int state = callback.getHeaderState(group, child);
		if (state == 0) {
			return;
		}
		int y = 0;
		if (state == 2) {
			int bottom = getChildAt(0).getBottom();
			if (bottom < headerHeight) {
				y = bottom - headerHeight;
			}
		}
		callback.updateGroupHeader(headerView, group, child, 255);
		if (headerView.getTop() != y) {
			headerView.layout(0, y, headerWidth, headerHeight + y);
		}
		headerVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headerVisible && ev.getY() <= headerView.getBottom() && ev.getX() <= headerWidth) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
				if (group >= 0 && callback.getGroupIndicatorState(group) == 1) {
					collapseGroup(group);
					callback.setGroupIndicatorState(group, 0);
					setSelectedGroup(group);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
