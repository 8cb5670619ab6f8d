/*
 * A tab page that lists blocked contacts when the mode is 1, or allowed contacts for any other
 * mode, with a delete icon on each row. The constructor builds the view at once through getView3,
 * which inflates the layout a single time, wires the add button and adapter, then calls loadData.
 * loadData builds the rows on a background thread and sends them to the supplied Handler as
 * message 1, with this page under "view" and the rows under "data". updateData takes such a row
 * list and refreshes the shared items list, the adapter and the empty tip. Row clicks open the
 * edit screen, and the icon deletes the contact.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AddContactDialog;
import jp.velberia.kmsplus.ChooseContactActivity;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.NotificationHelper;

public class BlockListPage implements TabPage {
	private Context mContext = null;
	private View rootView = null;

	private Handler handler = null;
	private List<HashMap<String, Object>> items = null;
	private SimpleAdapter adapter = null;
	private Activity mActivity;
	/**
	 * Only the value 1 selects blacklist mode; any other value shows the allow list.
	 */
	private int mAllow = 0;// 1: blacklist

	public BlockListPage(Handler dataHandler, Activity activity, int mode) {

		// This is the base context, not the Activity, so activities started from it need
		// FLAG_ACTIVITY_NEW_TASK.
		mContext = activity.getBaseContext();
		mActivity = activity;
		handler = dataHandler;
		mAllow = mode;
		// The view is built inside the constructor, so loading starts as soon as the page is
		// created.
		getView3();
	}

	/**
	 * Each row map holds "info" (the BlockContact that the click handlers read back), "title",
	 * "image" and, in blacklist mode only, "subtitle". An empty contact list gives an empty row
	 * list.
	 */
	private List<HashMap<String, Object>> buildItems() {
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		List<BlockContact> contacts;
		if (isBlacklistMode()) {
			contacts = BlockContactManager.getInstance(mContext).getBlockContacts();
		} else {
			contacts = BlockContactManager.getInstance(mContext).getAllowContacts();
		}
		if (contacts.isEmpty()) {
			return items;
		}

		for (BlockContact contact : contacts) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			String number = contact.number;
			String name = contact.name;
			int mode = contact.mode;
			item.put("info", contact);
			item.put("title", SmsRecordMapper.formatContactLabel(name, number));
			if (isBlacklistMode()) {
				// Only the default edition shows each contact's own mode; every other edition
				// shows the text for mode 1.
				item.put("subtitle", String.format("%s:%s", mContext.getString(R.string.phone_block_edit_block_mode), BlockSettings.getModeText(mContext, EditionConfig.isDefaultEdition() ? mode : 1)));
			}
			item.put("image", R.drawable.block_delete_btn);
			items.add(item);
		}

		return items;
	}

	private void initViews() {
		Button addButton = (Button) rootView
				.findViewById(R.id.phone_block_blacklist_addbutton);
		addButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext, ChooseContactActivity.class);
						intent.putExtra("type", 0);
						// The add dialog gets type 1 for the blacklist and 2 for the allow list.
						int type = isBlacklistMode() ? 1 : 2;
						AddContactDialog dialog = new AddContactDialog(mActivity, type);
						dialog.showAddContactDialog();
					}
				});
		addButton.setText(isBlacklistMode() ? R.string.phone_block_add_black_list : R.string.phone_block_add_white_list);

		// The adapter keeps this list instance and updateData changes it in place, so it must not
		// be replaced after this point.
		items = new ArrayList<HashMap<String, Object>>();

		// The blacklist layout has a subtitle field and the allow-list layout does not; the delete
		// icon id picked in getView must match the layout chosen here.
		if (isBlacklistMode()) {
			adapter = new BlockItemAdapter(mContext, items,
				R.layout.layout_lttext_lbtext_rimage, new String[] { "title",
						"subtitle", "image" }, new int[] {
						R.id.layout_lttext_lbtext_rimage_lttext,
						R.id.layout_lttext_lbtext_rimage_lbtext,
						R.id.layout_lttext_lbtext_rimage_rimage });
		} else {
			adapter = new BlockItemAdapter(mContext, items,
					R.layout.layout_ltext_rimage, new String[] { "title",
							"image" }, new int[] {
							R.id.layout_ltext_rimage_ltext,
							R.id.layout_ltext_rimage_rimage });
		}

		ListView list = (ListView) rootView.findViewById(R.id.phone_block_black_list);
		list.setAdapter(adapter);
		list.setSelector(R.drawable.list_corner_shape);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {}
		});

	}

	@Override
	public View getView3() {
		// Inflation and setup happen only on the first call; later calls return the cached view.
		if (rootView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.layout_phone_block_bwlist, null);

			initViews();
			// loadData comes after initViews because the items list and adapter must exist before
			// rows can arrive.
			loadData();
		}

		return rootView;
	}

	@Override
	public void updateData(Object data) {
		// The unchecked cast expects a row list in the form that buildItems produces.
		items.clear();
		items.addAll((List<HashMap<String, Object>>) data);
		adapter.notifyDataSetChanged();
		TextView emptyView = (TextView)rootView.findViewById(R.id.phone_block_black_empty_tip);
		if (items.isEmpty()) {
			emptyView.setText(isBlacklistMode() ? R.string.phone_block_blacklist_empty : R.string.phone_block_whitelist_empty);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadData() {
		// buildItems runs off the UI thread; only the Handler message carries its result back.
		new Thread() {
			public void run() {
				List<HashMap<String, Object>> data = buildItems();
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("view", BlockListPage.this);
					result.put("data", data);
				Message msg = Message.obtain(handler, 1, result);
				handler.sendMessage(msg);

				super.run();
			}
		}.start();
	}

	class BlockItemAdapter extends SimpleAdapter {

		public BlockItemAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row and its delete icon are tagged with the row map, so the click handlers can
			// recover the BlockContact under "info".
			View view = super.getView(position, convertView, parent);
			view.setFocusable(true);
			view.setClickable(true);
			view.setBackgroundResource(R.drawable.list_corner_shape);
			view.setTag(getItem(position));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, Object> item = (HashMap<String, Object>) v.getTag();
					BlockContact contact = (BlockContact) item.get("info");
					Intent intent = new Intent(mContext, PhoneBlockEditConstactActivity.class);
					intent.putExtra("id", contact.id);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});

			ImageView delete = (ImageView) view.findViewById(isBlacklistMode() ? R.id.layout_lttext_lbtext_rimage_rimage : R.id.layout_ltext_rimage_rimage);
			delete.setTag(getItem(position));
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, Object> item = (HashMap<String, Object>) v.getTag();
					BlockContact contact = (BlockContact) item.get("info");
					String title = (String) item.get("title");
					String fmt;
					// The deleteContact result picks the success or failure text. This handler
					// does not touch items, so the row stays on screen until updateData next runs.
					if (BlockContactManager.getInstance(mContext).deleteContact(contact.id)) {
						fmt = mContext.getString(R.string.phone_block_delete_suc);
					} else {
						fmt = mContext.getString(R.string.phone_block_delete_failed);
					}
					String body = String.format(fmt, title);
					NotificationHelper.showToast(mContext, body);
				}
			});
			return view;
		}

	}

	/**
	 * True when the page was created with mode 1.
	 */
	protected boolean isBlacklistMode() {
		return 1 == mAllow;
	}
}
