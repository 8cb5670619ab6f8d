/*
 * Sends command SMS messages (Locking, Alarm, Locate, Destroy, each followed by a password) to a
 * phone number and shows how each one turns out. The user enters the phone number and password,
 * ticks any of the four rows and presses start. CheckTask then sends one SMS per ticked HandleItem
 * on a background thread. It polls BurglarSessionStore every 3 seconds, for up to 60 seconds,
 * until no item is still sending. SmsResultReceiver writes each send result into that store under
 * the phone number and command word, and checkResult reads it back as the item's state; items post
 * themselves to uiHandler to redraw their status text.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.anti.AntiUtils;

public class BurglarHandleActivity extends BaseActivity {
	/**
	 * Hears the sent-status broadcasts of the command SMS; it is registered in setupViews and
	 * unregistered in onDestroy.
	 */
	private SmsResultReceiver smsReceiver;
	private CornerListView listView;
	private HandleListAdapter adapter;
	/**
	 * The four command rows in display order; the adapter holds the same objects, and CheckTask
	 * walks this list both to send and to poll.
	 */
	private ArrayList<HandleItem> items;
	/**
	 * Non-null while a run is active, so a second press of start is ignored; it is cleared by
	 * onPostExecute or onStop.
	 */
	private CheckTask checkTask;
	/**
	 * sendCode and markTimeout post here with what 1 and the item, from CheckTask's worker thread,
	 * so the item's detail text is redrawn on this handler's looper thread rather than on the
	 * worker.
	 */
	private static Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				HandleItem item = (HandleItem) msg.obj;
				item.getView4();
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Singleton keyed by phone number and command word; it holds each command's numeric status
	 * and, for locate, gps_lat and gps_lon.
	 */
	private BurglarSessionStore stateStore;

	public BurglarHandleActivity() {
		items = new ArrayList<HandleItem>();
		smsReceiver = new SmsResultReceiver();
	}

	/**
	 * Stores the trimmed safe phone number under burglar_phonenum when the activity is destroyed;
	 * a blank field leaves the stored number as it was.
	 */
	private void setupHeader() {
		EditText et = (EditText) this.findViewById(R.id.burglar_handle_safe_phone);
		String phone = et.getText().toString().trim();
		if(TextUtils.isEmpty(phone)) return;
		SharedPreferences preferences = getSharedPreferences("burglar_handle",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("burglar_phonenum", phone);
		editor.commit();
	}

	/**
	 * Refills the phone field from the number saved by setupHeader, or with empty text when none
	 * was saved.
	 */
	private void loadSafePhone() {
		EditText et = (EditText) this.findViewById(R.id.burglar_handle_safe_phone);
		SharedPreferences preferences = getSharedPreferences("burglar_handle",
				Context.MODE_PRIVATE);
		String phone = preferences.getString("burglar_phonenum", "");
		et.setText(phone);
	}

	/**
	 * Builds the four rows, binds them to the list, wires the start button and registers the
	 * receiver; stateStore is assigned before onCreate returns, so it is set before any click is
	 * handled.
	 */
	private void setupViews() {
		items.add(new LockHandleItem(getBaseContext(), uiHandler));
		items.add(new AlarmHandleItem(getBaseContext(), uiHandler));
		items.add(new LocateHandleItem(getBaseContext(), uiHandler));
		items.add(new DestroyHandleItem(getBaseContext(), uiHandler));
		adapter = new HandleListAdapter(getBaseContext());
		adapter.addItems(items);
		listView = (CornerListView) findViewById(R.id.burglar_handle_listview);
		listView.setAdapter(adapter);
		listView.fitHeightToContent();
		Button button = (Button) findViewById(R.id.burglar_handle_startbutton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the store, sendCode and checkResult can neither record nor read status,
				// so the run is refused.
				if(stateStore == null) {
					showToastRes(R.string.service_exception);
					hideKeyboard();
					return;
				}
				// A run needs a phone number, a password and at least one ticked row.
				if (canStartCheck()) {
					boolean checked = false;
					for (HandleItem item : items) {
						if (item.isChecked()) {
							checked = true;
							break;
						}
					}
					if (!checked) {
						showToastRes(R.string.burglar_handle_no_check);
						return;
					}
					if (checkTask == null) {
						checkTask = new CheckTask();
						checkTask.execute();
						hideKeyboard();
					}
				} else {
					showToastRes(R.string.burglar_handle_input_invalid);
				}
			}
		});
		TextView tvAttion = (TextView) findViewById(R.id.burglar_handle_attention);
		tvAttion.setText(R.string.delete_data_attion);
		tvAttion.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		stateStore = BurglarSessionStore.getInstance();
		loadSafePhone();
		// Adds one action per command word, matching the action that sendCode puts on each
		// sent-status intent, so the receiver hears all four commands.
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.velberia.kmsplus.burglar_send_sms_" + HandleItem.burglarLocking);
		filter.addAction("jp.velberia.kmsplus.burglar_send_sms_" + HandleItem.burglarAlarm);
		filter.addAction("jp.velberia.kmsplus.burglar_send_sms_" + HandleItem.burglarLocate);
		filter.addAction("jp.velberia.kmsplus.burglar_send_sms_" + HandleItem.burglarDestroy);
		// From API 33 a runtime receiver must say whether it is exported; the send results come
		// from this app's own PendingIntents.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(smsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(smsReceiver, filter);
		}
	}

	/**
	 * Returns true only when both trimmed values are non-empty; for example, a password of three
	 * spaces trims to empty and fails.
	 */
	private boolean canStartCheck() {
		String safePhone = getSafePhone();
		String password = getPassword();
		if (TextUtils.isEmpty(safePhone) || TextUtils.isEmpty(password)) {
			return false;
		}
		return true;
	}

	private String getSafePhone() {
		return ((TextView) (findViewById(R.id.burglar_handle_safe_phone))).getText()
				.toString().trim();
	}

	private String getPassword() {
		return ((TextView) (findViewById(R.id.burglar_handle_password))).getText()
				.toString().trim();
	}

	private void onCheckStart() {
	}

	private void clearCheckTask() {
		checkTask = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Title and layout are given before super.onCreate, and setupViews runs after it because
		// it looks up views in that layout.
		setTitleRes(R.string.handle_burglared_phone);
		setContentLayout(R.layout.activity_burglar_handle);
		super.onCreate(savedInstanceState);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered here, pairing its registration in setupViews.
		setupHeader();
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This only raises the cancel flag, which the worker reads between items; dropping the
		// reference lets a later press of start create a new task.
		if (checkTask != null) {
			checkTask.cancel();
			checkTask = null;
		}
	}

	/**
	 * Files the send result of each command SMS in the store. RESULT_OK stores 1 (send_succeed);
	 * any other result stores 5, which checkResult turns into sendfailed.
	 */
	class SmsResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().startsWith("jp.velberia.kmsplus.burglar_send_sms_")) {
				String phonenum = intent.getStringExtra("phonenum");
				String code = intent.getStringExtra("code");
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("send burglar code", "succeed, " + phonenum + " " + code);
					Toast.makeText(context, R.string.sms_send_succeed, Toast.LENGTH_SHORT)
							.show();
					BurglarSessionStore.getInstance().putIntValue(phonenum, code, String.valueOf(1));
					break;
				default:
					Log.d("send burglar code", "failed, " + phonenum + " " + code);
					BurglarSessionStore.getInstance().putIntValue(phonenum, code, String.valueOf(5));
					break;
				}
			} else if (intent.getAction()
					.startsWith("jp.velberia.kmsplus.burglar_delivered_sms")) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * getView ignores convertView and always returns the item's own inflated view, so row state
	 * such as the checkbox survives rebinding.
	 */
	class HandleListAdapter extends BaseAdapter {
		private ArrayList<HandleItem> items;

		public HandleListAdapter(Context context) {
			items = new ArrayList<HandleItem>();
		}

		/**
		 * Copies references only, so the adapter and the activity share the same HandleItem
		 * objects.
		 */
		public void addItems(ArrayList<HandleItem> items) {
			this.items.addAll(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleItem item = items.get(position);
			return item.getView4();
		}
	}

	/**
	 * Row for the Destroy command; it sets only its title, icon and command word and otherwise
	 * behaves like the base item.
	 */
	class DestroyHandleItem extends HandleItem {
		public DestroyHandleItem(Context context, Handler uiHandler) {
			super(context, uiHandler);
			titleView.setText(R.string.burglar_phone_data_delete);
			detailView.setVisibility(View.GONE);
			iconView.setImageResource(R.drawable.protection_xiaohui);
			code = burglarDestroy;
		}

		@Override
		public void showProgress() {
			super.showProgress();
		}

		@Override
		public void showDone() {
			super.showDone();
		}

		@Override
		public View getView4() {
			return super.getView4();
		}
	}

	class LocateHandleItem extends HandleItem {
		/**
		 * Shown as 0 until a successful result reads coordinates from the store.
		 */
		String longitude = "0";
		String latitude = "0";

		public LocateHandleItem(Context context, Handler uiHandler) {
			super(context, uiHandler);
			titleView.setText(R.string.burglar_phone_location_find);
			detailView.setVisibility(View.GONE);
			iconView.setImageResource(R.drawable.protection_dingwei);
			code = burglarLocate;
		}

		@Override
		public void showProgress() {
			super.showProgress();
		}

		/**
		 * The base decides the state first; on success this copies gps_lat and gps_lon for this
		 * phone number out of the store so getView4 can show them.
		 */
		@Override
		public int checkResult(Object... params) {
			super.checkResult(params);
			if (state == scan_succeed) {
				String phoneNumber = (String) params[0];
				BurglarSessionStore store = (BurglarSessionStore) params[2];
				latitude = store.getStringValue(phoneNumber, "gps_lat");
				longitude = store.getStringValue(phoneNumber, "gps_lon");
			}
			return state;
		}

		@Override
		public void showDone() {
			super.showDone();
		}

		/**
		 * Appends the coordinates after the base has set the status text. The click handler reads
		 * latitude and longitude when it fires, so it uses the latest values.
		 */
		@Override
		public View getView4() {
			super.getView4();
			detailView.append(String.format("(%s:%s %s:%s)", context.getString(R.string.latitude),
					latitude, context.getString(R.string.longitude), longitude));
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Web map query built as latitude,longitude; it is opened only when Google
					// Play services is not available.
					String uristr = "https://ditu.google.com/?q=" + latitude + "," + longitude;
					GoogleApiAvailability checkAPI = GoogleApiAvailability.getInstance();
					int ret=checkAPI.isGooglePlayServicesAvailable(context);
					// context is the base context given at construction, not the activity itself,
					// so FLAG_ACTIVITY_NEW_TASK is set on both launch paths.
					if(ret == ConnectionResult.SUCCESS){
						Log.d("locate phone","google map service exists");
						Intent intent=new Intent();
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						intent.setClass(context, GoogleMapLocateActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					else{
						Log.d("locate phone","google map service no exist");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri;
						uri = Uri.parse(uristr);
						intent.setData(uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});
			return rootView;
		}

	}

	/**
	 * Row for the Alarm command; apart from its title, icon and command word it behaves like the
	 * base item.
	 */
	class AlarmHandleItem extends HandleItem {
		public AlarmHandleItem(Context context, Handler uiHandler) {
			super(context, uiHandler);
			titleView.setText(R.string.burglar_phone_alarm_sound);
			detailView.setVisibility(View.GONE);
			iconView.setImageResource(R.drawable.protection_baojing);
			code = burglarAlarm;
		}

		@Override
		public void showProgress() {
			super.showProgress();
		}

		@Override
		public void showDone() {
			super.showDone();
		}

		@Override
		public View getView4() {
			return super.getView4();
		}
	}

	/**
	 * Row for the Locking command; apart from its title, icon and command word it behaves like the
	 * base item.
	 */
	class LockHandleItem extends HandleItem {
		public LockHandleItem(Context context, Handler uiHandler) {
			super(context, uiHandler);
			titleView.setText(R.string.burglar_phone_lock);
			detailView.setVisibility(View.GONE);
			iconView.setImageResource(R.drawable.protection_suoding);
			code = burglarLocking;
		}

		@Override
		public void showProgress() {
			super.showProgress();
		}

		@Override
		public void showDone() {
			super.showDone();
		}

		@Override
		public View getView4() {
			return super.getView4();
		}
	}

	/**
	 * One command row: it owns an inflated row view, a command word and a state taken from the
	 * constants below. The worker thread calls sendCode and checkResult, while the view methods
	 * run through progress updates or uiHandler.
	 */
	class HandleItem {
		/**
		 * State codes. Values 1 and 5 are also what SmsResultReceiver writes to the store, and
		 * checkResult compares stored values against 2, 3 and 5.
		 */
		public static final int none = 0;
		public static final int send_succeed = 1;
		public static final int scan_succeed = 2;
		public static final int failed = 3;
		public static final int timeout = 4;
		public static final int sending = 5;
		public static final int sendfailed = 6;

		/**
		 * Command words: each one starts the SMS text, is the store key and is the suffix of the
		 * sent-status action.
		 */
		public static final String burglarLocking = "Locking";
		public static final String burglarAlarm = "Alarm";
		public static final String burglarLocate = "Locate";
		public static final String burglarDestroy = "Destroy";

		protected int state = none;
		protected Context context;
		protected Handler uiHandler;
		protected View rootView;

		protected ImageView iconView;
		protected ImageView stateImage;
		protected TextView titleView;
		protected TextView detailView;
		protected TextView stateText;
		protected CheckBox checkBox;

		protected String code;

		public HandleItem(Context context, Handler uiHandler) {
			this.context = context;
			this.uiHandler = uiHandler;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.layout_burglar_handle_listview_item, null,
					false);
			iconView = (ImageView) rootView
					.findViewById(R.id.layout_burglar_handle_listview_item_icon);
			stateImage = (ImageView) rootView
					.findViewById(R.id.layout_burglar_handle_listview_item_stateimage);
			titleView = (TextView) rootView
					.findViewById(R.id.layout_burglar_handle_listview_item_title);
			detailView = (TextView) rootView
					.findViewById(R.id.layout_burglar_handle_listview_item_detail);
			stateText = (TextView) rootView
					.findViewById(R.id.layout_burglar_handle_listview_item_statetext);
			checkBox = (CheckBox) rootView
					.findViewById(R.id.layout_burglar_handle_listview_item_checkbox);

			// The status image and text keep their layout space (INVISIBLE, not GONE) but stay
			// hidden until a run starts.
			stateImage.setVisibility(View.INVISIBLE);
			stateText.setVisibility(View.INVISIBLE);
		}

		/**
		 * Hides the checkbox and spins the status image while the item's command is sent and
		 * polled.
		 */
		public void showProgress() {
			checkBox.setVisibility(View.GONE);
			stateImage.setVisibility(View.VISIBLE);
			stateText.setVisibility(View.INVISIBLE);
			Animation rotateAnim = AnimationUtils.loadAnimation(context,
					R.anim.spin_rotate_right);
			stateImage.setImageResource(R.drawable.block_msg_recover);
			stateImage.startAnimation(rotateAnim);
		}

		/**
		 * params are the phone number, password and store, in the order CheckTask passes them.
		 * Because needsConfirm always returns true here, an earlier scan_succeed never skips a
		 * send, and both branches reset the stored entry before the new SMS goes out.
		 */
		public boolean sendCode(Object... params) {
			String phoneNumber = (String) params[0];
			String password = (String) params[1];
			BurglarSessionStore store = (BurglarSessionStore) params[2];
			if (store.getIntValue(phoneNumber, code) == scan_succeed) {
				if (!needsConfirm()) {
					state = scan_succeed;
					uiHandler.sendMessage(Message.obtain(uiHandler, 1, this));
					return false;
				}
				state = sending;
				store.resetToDefault(phoneNumber, code);
			} else {
				store.resetToDefault(phoneNumber, code);
				state = sending;
			}
			Intent sentIntent = new Intent("jp.velberia.kmsplus.burglar_send_sms_" + code
			);
			sentIntent.putExtra("phonenum", phoneNumber);
			sentIntent.putExtra("code", code);
			Intent deliveredIntent = new Intent("jp.velberia.kmsplus.burglar_delivered_sms");
			// The SMS text is the command word, '#', then the password, for example Alarm#abc.
			// sentIntent carries phonenum and code so the receiver files the result under the same
			// key.
			boolean succeed = AntiUtils.sendSms(context, phoneNumber, code + "#" + password,
					"Burglar", sentIntent, deliveredIntent);
			// When the hand-off to AntiUtils.sendSms fails, the item is marked failed at once, and
			// the poll treats failed as finished.
			if (!succeed) {
				state = failed;
			} else {
				uiHandler.sendMessage(Message.obtain(uiHandler, 1, this));
			}
			uiHandler.sendMessage(Message.obtain(uiHandler, 1, this));
			return succeed;
		}

		/**
		 * Once scan_succeed is reached it is kept without reading the store again. A stored 1, or
		 * any value not listed, leaves the state unchanged, so an item whose SMS went out stays
		 * sending and keeps the poll going until a final result or the timeout.
		 */
		public int checkResult(Object... params) {
			if (state == scan_succeed) {
				return state;
			}
			String phoneNumber = (String) params[0];
			BurglarSessionStore store = (BurglarSessionStore) params[2];
			int result = store.getIntValue(phoneNumber, code);
			if (result == scan_succeed) {
				state = scan_succeed;
			} else if (result == failed) {
				state = failed;
			} else if (result == sending) {
				// the receiver stores 5 when the SMS could not be sent
				state = sendfailed;
			}
			Log.d("check burglar result", code + "," + state);
			return state;
		}

		/**
		 * Stops the spinner, brings the checkbox back and refreshes the detail text for the final
		 * state.
		 */
		public void showDone() {
			stateImage.clearAnimation();
			stateImage.setVisibility(View.GONE);
			checkBox.setVisibility(View.VISIBLE);
			getView4();
		}

		/**
		 * Sets the detail line for the current state and returns the same root view each time; in
		 * state none the detail view is left as it was.
		 */
		public View getView4() {
			switch (state) {
			case send_succeed:
			case sending:
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(R.string.sended_code);
				break;
			case scan_succeed:
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(R.string.handle_succeed);
				break;
			case failed:
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(R.string.handle_failed);
				break;
			case timeout:
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(R.string.handle_timeout);
				break;
			case sendfailed:
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(R.string.sms_send_failed);
				break;
			}
			return rootView;
		}

		public boolean isChecked() {
			return checkBox.isChecked();
		}

		/**
		 * Always true here, so sendCode resends even when the store already reports success.
		 */
		public boolean needsConfirm() {
			return true;
		}

		/**
		 * Only items still sending become timeout; items that have finished keep their result.
		 */
		public void markTimeout() {
			if (state == sending) {
				state = timeout;
				uiHandler.sendMessage(Message.obtain(uiHandler, 1, this));
			}
		}
	}

	/**
	 * Runs the send-then-poll cycle off the UI thread; publishProgress with start or end drives
	 * showProgress and showDone on the UI thread.
	 */
	class CheckTask extends AsyncTask<Handler, Object, Void> {
		private boolean cancelled;
		private String safePhone;
		private String password;

		public CheckTask() {
			cancelled = false;
		}

		protected Void doInBackground(Handler... params) {
			safePhone = getSafePhone();
			password = getPassword();
			// First sends every ticked command, publishing start so the spinner shows before each
			// send.
			for (HandleItem item : items) {
				if (cancelled) {
					break;
				}
				if (item.isChecked()) {
					publishProgress("start", item);
					item.sendCode(safePhone, password, stateStore);
				}
			}
			// Each pass checks every ticked item, and any item still sending keeps the loop going.
			long startTime = System.currentTimeMillis();
			while (true) {
				boolean isAllCheckFinished = true;
				for (HandleItem item : items) {
					// A cancel stops the current pass; if no item reported sending before it, the
					// pass counts as finished and the poll ends.
					if (cancelled) {
						break;
					}
					if (item.isChecked()) {
						int result = item.checkResult(safePhone, password, stateStore);
						if (result == HandleItem.sending) {
							isAllCheckFinished = false;
						} else {
							// Finished items are published on every pass, so showDone can run more
							// than once for the same item.
							publishProgress("end", item);
						}
					}
				}
				if (isAllCheckFinished) {
					break;
				}
				// Sleeps 3 s between passes. After the sleep, once 60 s have passed since the
				// first pass, items still sending are timed out and the loop ends. For example,
				// passes run at about 0, 3, …, 57 s, and the check after the sleep ending near 60
				// s triggers the timeout without another pass.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime < 60000) {
					continue;
				}
				for (HandleItem item : items) {
					if (item.isChecked()) {
						item.markTimeout();
					}
				}
				break;
			}
			// A last end update for every ticked item, so items changed by markTimeout are redrawn
			// as well.
			for (HandleItem item : items) {
				if (item.isChecked()) {
					publishProgress("end", item);
				}
			}
			return null;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			String stage = (String) values[0];
			HandleItem item = (HandleItem) values[1];
			if (stage.equals("start")) {
				item.showProgress();
			} else if (stage.equals("end")) {
				item.showDone();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clears the activity's reference so the start button can launch a new run.
			clearCheckTask();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			onCheckStart();
		}

	}
}
