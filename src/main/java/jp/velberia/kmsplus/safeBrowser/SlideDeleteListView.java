package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are removed by sliding them sideways: a horizontal slide over more than a
 * third of the row's width hands the row to the RemoveListener.
 */
public class SlideDeleteListView extends ListView {

    public interface RemoveListener {
        void onRemove(ItemView view, int position);
    }

    /** The row that was slid. */
    public static class ItemView {
        public final View view;

        public ItemView(View view) {
            this.view = view;
        }
    }

    private RemoveListener removeListener;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;

    public SlideDeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_UP:
                float dx = Math.abs(ev.getX() - downX);
                if (downPosition != INVALID_POSITION && removeListener != null
                        && dx > getWidth() / 3f && dx > Math.abs(ev.getY() - downY)) {
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    removeListener.onRemove(new ItemView(row), downPosition);
                    downPosition = INVALID_POSITION;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
