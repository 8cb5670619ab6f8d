/*
 * Shows a settings list for the blue light cut feature, with one entry that opens the schedule
 * screen. initListView builds an ItemAdapter holding SettingItem rows, binds it to the
 * CornerListView and maps a click on position 0 to BlueLightCutScheduleActivity. Each SettingItem
 * inflates and caches its own row view, and the adapter returns that cached view instead of
 * recycling convertView.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import h2.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.CornerListView;

/**
 * Blue light cut settings screen, listing the schedule entry.
 */
public class BlueLightCutSettingActivity extends BaseActivity {

	/**
	 * Adapter over a plain list of SettingItem. Positions are list indices, and getItemId returns
	 * the position itself.
	 */
	public class ItemAdapter extends BaseAdapter {
		public List<SettingItem> items = new ArrayList<SettingItem>();
		
		public void addItem(SettingItem item) {
			items.add(item);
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

		/**
		 * convertView is ignored because each item keeps its own inflated view, so each row is
		 * inflated once and the same view is returned on later calls.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			return items.get(position).getView3();
		}
		
	}
	
	public class SettingItem {
		public Context context = null;
		public int iconResId = 0;
		public int titleResId = 0;
		public TextView titleView = null;
		public TextView summaryView = null;
		public Button addShortcutButton = null;
		public String summary = "";
		public View view;
		public ImageView iconView;
		
		/**
		 * Empty hook called at the end of every getView3, so a subclass can update the cached row
		 * each time it is shown.
		 */
		public void refresh() {
		}
		
		public SettingItem(Context context, int titleResId, String summary, int iconId) {
			this.context = context;
			this.titleResId = titleResId;
			this.summary = summary;
			this.iconResId = iconId;
		}
		
		/**
		 * Inflates the row on the first call only and stores the child views in fields; later
		 * calls return the same view. An empty summary hides the summary text, and an icon id of 0
		 * hides the icon. The schedule item built in initListView passes an empty summary and an
		 * arrow icon, so it shows only its title and the arrow.
		 */
		public View getView3() {
			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(
						R.layout.layout_safebrowser_listitem, null);
				titleView = (TextView) view
						.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
				titleView.setText(titleResId);
				summaryView = (TextView) view
						.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
				if (!TextUtils.isEmpty(summary)) {
					summaryView.setText(summary);
				} else {
					summaryView.setVisibility(View.GONE);
				}
				iconView = (ImageView) view
						.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
				if (iconResId != 0) {
					iconView.setBackgroundResource(iconResId);		
				} else {
					iconView.setVisibility(View.GONE);
				}
				
				addShortcutButton = (Button) view.findViewById(R.id.btn_add_shortcut);
			}
			refresh();
			return view;
		}
	}
	
	public final String tag = "BlueLightCutSetting";
	public ItemAdapter adapter;
	
	/**
	 * Click positions match the order of the addItem calls, so adding or reordering items must
	 * keep the switch in step.
	 */
	public final void initListView() {
		adapter = new ItemAdapter();
		adapter.addItem(new SettingItem(getBaseContext(), R.string.bluelightcut_schedule, "", R.drawable.arrow_right));
		
		CornerListView listView = (CornerListView)findViewById(R.id.activity_bluelight_setting_listview);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent = null;
				switch (position) {
				case 0:
					intent = new Intent(BlueLightCutSettingActivity.this, BlueLightCutScheduleActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
			
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout and title are handed to BaseActivity before its onCreate runs. initListView comes
		// after super.onCreate, since it looks up the list view by id.
		setContentLayout(R.layout.activity_bluelightcut_setting);
		setTitleText(getString(R.string.setting));
		super.onCreate(savedInstanceState);

		initListView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
