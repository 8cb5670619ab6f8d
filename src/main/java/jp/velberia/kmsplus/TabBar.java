/*
 * Horizontal strip of tabs, each inflated from a row layout and kept in a SparseArray under the
 * caller's id. The first tab added starts highlighted, while later tabs show their separator. Taps
 * are reported by id to the OnTabClickListener. A tap does not change the highlight by itself;
 * only setSelect does, by highlighting the tab with the matching id and clearing the rest.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public class TabBar extends LinearLayout {
	public abstract static class OnTabClickListener {
		public abstract void onTabClick(int id);
	}

	private class TabNode {
		private Context context = null;
		private RelativeLayout layout = null;
		private View separator = null;
		private TextView titleView = null;

		/**
		 * flag marks the first tab: it gets the pressed colour, while the other tabs show their
		 * separator instead. On edition 104 the title is drawn in white.
		 */
		public TabNode(Context context, int id, RelativeLayout layout, boolean flag) {
			this.context = context;
			this.layout = layout;
			this.layout.setTag(id);
			if (this.layout != null) {
				this.separator = this.layout.findViewById(R.id.idTabBarSepartor);
				this.titleView = (TextView) this.layout.findViewById(R.id.idTabBarText);
				
				if(EditionConfig.isEdition104()){
				   titleView.setTextColor(ContextCompat.getColor(this.context, R.color.white)); 
				}
				  if(EditionConfig.isEdition104()){
				         titleView.setTextColor(ContextCompat.getColor(this.context, R.color.white));
				  }
				if (flag)
					setSelected(true);
				else {
					separator.setVisibility(View.VISIBLE);
				}
			}
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}

		/**
		 * A selected tab gets the tabBarNodePressed colour, and an unselected one gets colour 0,
		 * which is fully transparent.
		 */
		public void setSelected(boolean selected) {
			int cResid = 0;
			if (selected) {
				cResid = R.color.tabBarNodePressed;
			}

			if (cResid != 0) {
				layout.setBackgroundColor(ContextCompat.getColor(this.context, cResid));
			} else {
				layout.setBackgroundColor(0);
			}
		}
	}

	private SparseArray<TabNode> nodes = null;
	private OnTabClickListener listener = null;
	/**
	 * Holds the id last passed to setSelect, not a position; it is 0 until then.
	 */
	private int selectedIndex = 0;

	public TabBar(Context context) {
		super(context);

		if (this.nodes == null)
			this.nodes = new SparseArray<TabNode>();
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (this.nodes == null)
			this.nodes = new SparseArray<TabNode>();
	}

	public void addTab(int id, String title) {
		// Width wrap_content with weight 1.0 shares the bar's spare width equally among the tabs.
		RelativeLayout layout = (RelativeLayout) inflate(getContext(), R.layout.layout_tabbar_node, null);
		super.addView(layout, new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.MATCH_PARENT,
			1.0f)
		);
		// nodes is still empty only for the first tab, which therefore starts selected. Adding an
		// id twice replaces the earlier node in nodes, while both views stay in the bar.
		TabNode node = new TabNode(getContext(), id, layout, (nodes.size() == 0));
		node.setTitle(title);
		nodes.put(id, node);
		RelativeLayout btn = (RelativeLayout) layout.findViewById(R.id.idClickableArea);
		btn.setTag(id);
		// The tag holds the tab id as an Integer, which the handler unboxes; taps are ignored
		// until a listener is set.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TabBar.this.listener != null)
					TabBar.this.listener.onTabClick((Integer) v.getTag());
			}
		});
	}

	public int getSelect() {
		return selectedIndex;
	}

	public void setOnEventListener(OnTabClickListener l) {
		// A null listener is ignored, so an existing listener cannot be cleared this way.
		if (l != null)
			this.listener = l;
	}

	public void setSelect(int id) {
		// Checks every stored id, so an id that was never added clears every highlight but is
		// still stored as selectedIndex.
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.keyAt(i) == id) {
				nodes.valueAt(i).setSelected(true);
			} else {
				nodes.valueAt(i).setSelected(false);
			}
		}
		this.selectedIndex = id;
	}
}
