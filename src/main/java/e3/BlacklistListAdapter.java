package e3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;

/**
 * Rows of the blacklist for a ListView: name and URL of each item.
 */
public class BlacklistListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<BlacklistItem> items;

    public BlacklistListAdapter(Context context, ArrayList<BlacklistItem> items) {
        this.context = context;
        this.items = items;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.web_blacklist_listview_item, parent, false);
        }
        BlacklistItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.web_blacklist_listview_item_name)).setText(item.getItemName());
        ((TextView) convertView.findViewById(R.id.web_blacklist_listview_item_url)).setText(item.getItemUrl());
        return convertView;
    }
}
