package jp.velberia.kmsplus.draggableView;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import pair.ItemEntry;

/**
 * The tiles of the home grid, sized from the screen (width and height in pixels): two across
 * and four down. A tap hands the tile's Intent to the click listener.
 */
public class GridItemAdapter extends DragItemAdapter<ItemEntry<Long, DraggableItem>, GridItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(Intent intent);
    }

    public int width;
    public int height;
    private final int layoutId;
    private final int grabHandleId;
    private final boolean dragOnLongPress;
    private OnItemClickListener listener;

    public GridItemAdapter(ArrayList<ItemEntry<Long, DraggableItem>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        view.getLayoutParams().width = width / 2;
        view.getLayoutParams().height = height / 4;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DraggableItem item = mItemList.get(position).second;
        holder.text.setText(item.itemName);
        holder.image.setImageResource(item.itemImage);
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView text;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            text = (TextView) itemView.findViewById(R.id.drag_grid_text);
            image = (ImageView) itemView.findViewById(R.id.drag_grid_image);
        }

        @Override
        public void onItemClicked(View view) {
            if (listener != null) {
                listener.onClick(mItemList.get(getAdapterPosition()).second.intent);
            }
        }
    }
}
