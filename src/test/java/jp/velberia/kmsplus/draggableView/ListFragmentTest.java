package jp.velberia.kmsplus.draggableView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.mguardprooem12.R;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.feedback.FeedbackActivity;
import pair.ItemEntry;

@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private RecyclerView show(ListFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DragListView) activity.findViewById(R.id.drag_list_view)).getRecyclerView();
    }

    private String openedByTile(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void defaultTilesFillRowsOfFourAndOpenTheirScreens() {
        RecyclerView grid = show(ListFragment.newInstance());
        // Nine fixed tiles, blue light and permissions (no call block from API 27 on), one empty.
        assertEquals(12, grid.getAdapter().getItemCount());
        assertEquals(AntiScanMainActivity.class.getName(), openedByTile(grid, 0));
    }

    @Test
    public void savedTileOrderIsReadBackWithItsScreens() {
        ListFragment first = new ListFragment();
        show(first);
        ArrayList<ItemEntry<Long, DraggableItem>> tiles = first.getTileInfo(activity);
        Collections.swap(tiles, 0, 1);
        first.putTileInfo(activity, tiles);

        RecyclerView grid = show(new ListFragment());
        assertEquals(FeedbackActivity.class.getName(), openedByTile(grid, 0));
    }
}
