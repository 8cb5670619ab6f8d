package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The check-up list: each row is its item's own view.
 */
class ExamListAdapter extends BaseAdapter {
	private Context context;
	private List<ExamItem> items = new ArrayList<ExamItem>();

	public ExamListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<ExamItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public ExamItem findItem(String tag) {
		for (ExamItem item : items) {
			if (item.matchesTag(tag)) {
				return item;
			}
		}
		return null;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(parent);
	}
}
