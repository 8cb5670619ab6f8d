/*
 * Shows stored push messages in a list and lets the user open or delete them. NotificationLoadTask
 * reads the messages off the UI thread and passes them one by one to the UI thread. There they are
 * converted into maps in items and shown through the adapter. A tap opens the message's
 * destination, a long press asks before deleting it from PushDataStore and from items, and an
 * empty result shows a dialog.
 */
package jp.velberia.kmsplus.push;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeSetActivity;

public class ViewNotificationActivity extends BaseActivity {

	final private String logTag = "ViewNotification";
	private ListView listView = null;
	private SimpleAdapter adapter = null;
	/**
	 * Backing list of the adapter, changed only on the UI thread by loading, deletion and
	 * clearing.
	 */
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTitleRes(R.string.menu_item_notification);
		this.setContentLayout(R.layout.activity_show_notification);
		super.onCreate(savedInstanceState);
		setupHeader();
		loadNotifications();
		Log.d(logTag, "onCreate");
	}

	private void showMessageDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setMessage(message);
		alertDialog.setNeutralButton(getString(R.string.notification_del_dialog_btn_ok), null);
		alertDialog.show();
	}

	private void setupHeader() {
		listView = (ListView) findViewById(R.id.show_notification_list);
		String[] from = { "title", "content", "time" };
		int to[] = { R.id.show_notification_title, R.id.show_notification_content, R.id.show_notification_time };
		// getView only delegates, so rows show the title, content and time values as given.
		adapter = new SimpleAdapter(this, items, R.layout.layout_show_notification_node, from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				return view;
			}
		};

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// type is stored as a string in the item map and is parsed here to choose the
				// branch.
				int type = Integer.parseInt((String) items.get(position).get("type"));
				String destination = (String) items.get(position).get("destination");

				try {
					// Type 2 opens the destination URI with ACTION_VIEW; failures such as no
					// matching app are caught and logged.
					if (2 == type) {
						Uri uri = Uri.parse(destination);
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
						ViewNotificationActivity.this.startActivity(i);

					} else if (1 == type) {

						// Only dest:set and dest:main are handled here; other type 1 destinations
						// do nothing.
						if ("dest:set".equals(destination)) {
							Intent i = new Intent(getBaseContext(), PhoneSafeSetActivity.class);
							// No NEW_TASK is needed, since this activity starts the target.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							ViewNotificationActivity.this.startActivity(i);

						} else if ("dest:main".equals(destination)) {
							Intent i = new Intent(getBaseContext(), NewMainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							ViewNotificationActivity.this.startActivity(i);
						}
					}
				} catch (Exception e) {
					Log.d(logTag, "Exception:" + e.getMessage());
				}

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
				confirmDelete(position);
				// Returning true consumes the long press.
				return true;
			}
		});
	}

	private void loadNotifications() {
		// Cleared first so that a reload does not append duplicates.
		items.clear();
		Log.d(logTag, "execute");
		new NotificationLoadTask().execute();
	}

	private void confirmDelete(final int position) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setMessage(R.string.notification_del_dialog_content);

		ad.setPositiveButton(getString(R.string.notification_del_dialog_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The store row is deleted by its id, then the same position is removed locally,
				// so the list and the store stay in step.
				PushDataStore.deleteMessage(ViewNotificationActivity.this, String.valueOf(items.get(position).get("_id")));
				items.remove(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		ad.setNegativeButton(getString(R.string.notification_del_dialog_btn_cancel), null);
		ad.show();
	}

	/**
	 * The progress type is one stored message map, published per message.
	 */
	class NotificationLoadTask extends AsyncTask<Void, HashMap<String, String>, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(logTag, "doInBackground");
			List<HashMap<String, String>> messages = PushDataStore.getMessages(ViewNotificationActivity.this);
			// A null result leaves items empty, so onPostExecute shows the empty-list dialog.
			if (messages == null) {
				return null;
			}
			for (HashMap<String, String> m : messages) {
				// Each publish is delivered on the UI thread, in order.
				publishProgress(m);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(HashMap<String, String>... values) {
			Log.d(logTag, "onProgressUpdate");
			super.onProgressUpdate(values);
			HashMap<String, Object> item = new HashMap<String, Object>();
			// Store keys are renamed: id becomes _id and date becomes time. Title, content and
			// time are displayed, while _id, type and destination serve the click handlers.
			item.put("_id", values[0].get("id"));
			item.put("title", values[0].get("title"));
			item.put("content", values[0].get("content"));
			item.put("time", values[0].get("date"));
			item.put("destination", values[0].get("destination"));
			item.put("type", values[0].get("type"));
			items.add(item);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after all progress updates, so an empty list here means nothing was stored.
			if (items == null || items.size() == 0) {
				showMessageDialog(getResources().getString(R.string.no_item_notification));
			}
		}

	}

}
