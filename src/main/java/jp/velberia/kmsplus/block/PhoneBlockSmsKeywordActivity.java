/*
 * Screen that lists the SMS block keywords kept by BlockStatsLoader and lets the user add or
 * delete them. The shown rows are the keywords field, bound to a KeywordAdapter. A background
 * thread reads the keyword set, and the static messageHandler passes the result back as message 1
 * to updateKeywords, which replaces the rows. Adding and deleting call BlockStatsLoader first and
 * edit keywords in place only when that call reports success.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.velberia.kmsplus.BaseActivity;

public class PhoneBlockSmsKeywordActivity extends BaseActivity {
	private SimpleAdapter adapter;
	/**
	 * Each row is a map with one "keyword" entry, which the adapter binds to the row's text view.
	 */
	private List<HashMap<String, Object>> keywords = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Static, so it holds no activity of its own; each message carries the target activity in its
	 * "activity" entry and the new rows in "data".
	 */
	private static final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
			// Only message 1 is acted on; other what values are ignored here.
			switch (msg.what) {

			case 1:{
				PhoneBlockSmsKeywordActivity activity = (PhoneBlockSmsKeywordActivity) data.get("activity");
				List<HashMap<String, Object>> ret = (List<HashMap<String, Object>>) data.get("data");
				activity.updateKeywords(ret);
			}
				break;
			default:
				break;
			
			}
			super.handleMessage(msg);
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.phone_block_add_sms_keyword_title);
        setContentLayout(R.layout.activity_phone_block_sms_keyword);
        super.onCreate(savedInstanceState);
        setupViews();
	}
    
	private void setupViews() {
		adapter = new KeywordAdapter(getBaseContext(), keywords, R.layout.layout_ltext_rimage, new String[] { "keyword" }, new int[] { R.id.layout_ltext_rimage_ltext });
		ListView listView = (ListView)findViewById(R.id.phone_block_sms_keyword_listview);
		listView.setAdapter(adapter);
		Button addButton = (Button)findViewById(R.id.phone_block_sms_keyword_addbutton);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				EditText editText = (EditText)findViewById(R.id.phone_block_sms_keyword_edittext);
				// Input is trimmed, so text of only whitespace is rejected as empty, and " spam "
				// is stored as "spam".
				String newKeyword = editText.getText().toString().trim();
				if (TextUtils.isEmpty(newKeyword)) {
					showToastRes(R.string.input_empty);
					return;
				}
				newKeyword = newKeyword.trim();
				// A duplicate is rejected before addKeyword is tried.
				if (BlockStatsLoader.getInstance(getBaseContext()).containsKeyword(newKeyword)) {
					showToastRes(R.string.phone_block_add_sms_keyword_eixst);
					return;
				}
				if (BlockStatsLoader.getInstance(getBaseContext()).addKeyword(newKeyword)) {
					showToast(getString(R.string.phone_block_add_sms_keyword_succeed) + newKeyword);
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("keyword", newKeyword);
					// The new row goes to the top of the list without re-sorting, and the field is
					// cleared only on success.
					keywords.add(0, data);
					adapter.notifyDataSetChanged();
					editText.setText("");
				} else {
					showToastRes(R.string.phone_block_add_sms_keyword_failed);
				}
			}
		});
		
		loadKeywords();
	}
	
	class KeywordAdapter extends SimpleAdapter {

		public KeywordAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setFocusable(true);
			view.setClickable(true);
			view.setBackgroundResource(R.drawable.list_corner_shape);
			
			ImageView deleteButton = (ImageView)view.findViewById(R.id.layout_ltext_rimage_rimage);
			deleteButton.setBackgroundResource(R.drawable.block_delete_btn);
			// The row's map is stored as the tag, so the click handler knows which keyword to
			// delete without keeping the position.
			deleteButton.setTag(getItem(position));
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> data = (HashMap<String, Object>) v.getTag();
					String keyword = (String) data.get("keyword");
					if (BlockStatsLoader.getInstance(getBaseContext()).deleteKeyword(keyword)) {
						showToast(getString(R.string.phone_block_delete_sms_keyword_succeed) + keyword);
						// remove compares maps by their contents, so the first row whose keyword
						// equals this one is dropped.
						keywords.remove(data);
						adapter.notifyDataSetChanged();
					} else {
						showToastRes(R.string.phone_block_delete_sms_keyword_failed);
					}
				}
			});
			
			return view;
		}
	}

	/**
	 * Replaces all rows with ret; messageHandler calls it once loadKeywords has finished.
	 */
	protected void updateKeywords(List<HashMap<String, Object>> ret) {
		keywords.clear();
		keywords.addAll(ret);
		adapter.notifyDataSetChanged();
	}
	
	private void loadKeywords() {
		new Thread() {

			@Override
			public void run() {
				List<HashMap<String, Object>> ret = new ArrayList<HashMap<String,Object>>();
				Set<String> keys = BlockStatsLoader.getInstance(getBaseContext()).getKeywords();
				// A null set ends the thread without posting anything, so the list stays as it
				// was.
				if (null == keys) {
					return;
				}
				for (String key : keys) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("keyword", key);
					ret.add(data);
				}
				
				// The activity reference goes inside the message because the static handler has no
				// other way to reach it.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("activity", PhoneBlockSmsKeywordActivity.this);
				data.put("data", ret);
				
				Message m = Message.obtain(messageHandler, 1, data);
				messageHandler.sendMessage(m);
				super.run();
			}
		}.start();
	}
}
