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
 * The tiles of one board column. A tap hands the tile's Intent to the click listener.
 */
public class ItemAdapter extends DragItemAdapter<ItemEntry<Long, Object>, ItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(Intent intent);
    }

    private final int layoutId;
    private final int grabHandleId;
    private final boolean dragOnLongPress;
    private OnItemClickListener listener;

    public ItemAdapter(ArrayList<ItemEntry<Long, Object>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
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
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Object item = mItemList.get(position).second;
        if (item instanceof DraggableItem) {
            holder.text.setText(((DraggableItem) item).itemName);
            holder.image.setBackgroundResource(((DraggableItem) item).itemImage);
        } else {
            holder.text.setText(String.valueOf(item));
        }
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
            text = (TextView) itemView.findViewById(R.id.board_column_text);
            image = (ImageView) itemView.findViewById(R.id.board_column_image);
        }

        @Override
        public void onItemClicked(View view) {
            Object item = mItemList.get(getAdapterPosition()).second;
            if (listener != null && item instanceof DraggableItem) {
                listener.onClick(((DraggableItem) item).intent);
            }
        }
    }
}
