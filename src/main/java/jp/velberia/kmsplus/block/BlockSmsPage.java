package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.OperatorState;

/**
 * Tab page listing the blocked SMS, newest first. A row tap offers to restore the message or add
 * the sender to the contacts; the row's image deletes it.
 */
public class BlockSmsPage implements TabPage {
	private Activity mActivity;
	private Handler handler;
	private View rootView = null;
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;

	public BlockSmsPage(Handler dataHandler, Activity activity) {
		mActivity = activity;
		handler = dataHandler;
		getView3();
	}

	@Override
	public View getView3() {
		if (rootView == null) {
			rootView = LayoutInflater.from(mActivity).inflate(R.layout.layout_phone_block_sms, null);
			rootView.findViewById(R.id.phone_block_sms_clearbutton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PhoneBlockSmsManager.getInstance(mActivity.getBaseContext()).clearAllSms(mActivity);
						}
					});
			adapter = new SmsItemAdapter(mActivity, items, R.layout.layout_lttext_lbtext_rimage,
					new String[] { "title", "subtitle", "image" }, new int[] {
							R.id.layout_lttext_lbtext_rimage_lttext,
							R.id.layout_lttext_lbtext_rimage_lbtext,
							R.id.layout_lttext_lbtext_rimage_rimage });
			((ListView) rootView.findViewById(R.id.phone_block_sms_list)).setAdapter(adapter);
			loadData();
		}
		return rootView;
	}

	@Override
	public void updateData(Object data) {
		items.clear();
		items.addAll((List<HashMap<String, Object>>) data);
		adapter.notifyDataSetChanged();
		rootView.findViewById(R.id.phone_block_sms_empty_tip).setVisibility(
				items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void loadData() {
		new Thread() {
			public void run() {
				List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				for (OperatorState sms : PhoneBlockSmsManager.getInstance(mActivity.getBaseContext()).getBlockList()) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("info", sms);
					item.put("title", SmsRecordMapper.formatContactLabel(sms.contactName, sms.address));
					item.put("subtitle", sms.body);
					item.put("image", R.drawable.block_delete_btn);
					data.add(item);
				}
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("view", BlockSmsPage.this);
				result.put("data", data);
				handler.sendMessage(Message.obtain(handler, 1, result));
			}
		}.start();
	}

	class SmsItemAdapter extends SimpleAdapter {
		public SmsItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			final OperatorState sms = (OperatorState) items.get(position).get("info");
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneBlockSmsManager.getInstance(mActivity.getBaseContext()).showImportDialog(mActivity, sms);
				}
			});
			ImageView delete = (ImageView) view.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneBlockSmsManager.getInstance(mActivity.getBaseContext()).confirmDelete(mActivity, sms);
				}
			});
			return view;
		}
	}
}
