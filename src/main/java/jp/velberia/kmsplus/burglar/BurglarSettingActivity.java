/*
 * Shows the anti-theft settings as a list of four rows: switches for the service, SIM-change SMS
 * notification and SIM-change lock screen, plus an entry that changes the password and phone
 * number. Each row object builds and keeps its own view and reads its state from BurglarPrefs
 * whenever it is drawn. The list forwards each click to the row's performClick. Turning the
 * service off, or opening the change screen, first asks for the password through PasswordDialog,
 * while the two sub-switches toggle only while the service is on. The list is rebuilt each time
 * the window regains focus.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.burglar.PasswordDialog.DismissCallback;

public class BurglarSettingActivity extends BaseActivity {
	private List<SettingItem> items;
	private SettingAdapter adapter;

	/**
	 * Builds a fresh item list and adapter. It is called from onWindowFocusChanged rather than
	 * onCreate, so it runs again whenever a dialog closes or another activity returns focus, and
	 * the rows always show current prefs.
	 */
	private void setupHeader() {
		items = new ArrayList<SettingItem>();
		items.add(new SwitchItem(getBaseContext(), R.string.burglar_service, SwitchItem.TYPE_SERVICE));
		items.add(new SwitchItem(getBaseContext(), R.string.sim_change_sms_notification, SwitchItem.TYPE_SMS_NOTIFY));
		items.add(new SwitchItem(getBaseContext(), R.string.sim_change_lock_screen, SwitchItem.TYPE_LOCK_SCREEN));
		items.add(new ChangePhoneItem(getBaseContext()));

		adapter = new SettingAdapter();
		CornerListView listView = (CornerListView) findViewById(R.id.listview1);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The clicked row is fetched through the adapter and handles the click itself.
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									final int position, long id) {
				((SettingItem) parent.getItemAtPosition(position)).performClick();
			}
		});
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the password dialog and hands it the callback; each caller acts only when
	 * dialog.isDismissed() is true inside that callback.
	 */
	protected void requestPassword(DismissCallback callback) {
		PasswordDialog passwordDialog = new PasswordDialog(this,
				R.layout.layout_enter_password_dialog);
		passwordDialog.setDismissCallback(callback);
		passwordDialog.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.phone_burglar_setting);
		setContentLayout(R.layout.activity_anti_scan_setting);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// adapter stays null until the window first gains focus, hence the check.
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setupHeader();
		}
	}

	/**
	 * getView ignores convertView and returns the item's own cached view, so each row keeps one
	 * view for its lifetime, in the order the items were added.
	 */
	class SettingAdapter extends BaseAdapter {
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
			return items.get(position).getView2();
		}
	}

	/**
	 * Base row with no view and no click action; SwitchItem and ChangePhoneItem override both.
	 */
	class SettingItem {
		public View getView2() {
			return null;
		}

		public void performClick() {
		}
	}

	class SwitchItem extends SettingItem {

		/**
		 * type selects which BurglarPrefs flag a switch reads in isEnabled and writes in
		 * performClick.
		 */
		public static final int TYPE_LOCK_SCREEN = 3;
		public static final int TYPE_SMS_NOTIFY = 2;
		public static final int TYPE_SERVICE = 1;

		private Context context;
		private View view;
		private int type;
		private ImageView icon;

		public SwitchItem(Context context, int title, int type) {
			this.context = context;
			this.type = type;
			this.title = context.getString(title);
		}

		/**
		 * Reads the flag for this type; an unknown type reads as off.
		 */
		private boolean isEnabled() {
			switch (type) {
				case TYPE_SERVICE:
					return BurglarPrefs.isServiceEnabled(getBaseContext());

				case TYPE_SMS_NOTIFY:
					return BurglarPrefs.isSmsNotifyEnabled(getBaseContext());

				case TYPE_LOCK_SCREEN:
					return BurglarPrefs.isLockScreenEnabled(getBaseContext());
			}
			return false;
		}

		private String title;

		@Override
		public View getView2() {
			// The view is inflated once per item; later calls only update the icon from the
			// current flag.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_ltext_rimage, null);
				TextView textView = (TextView) view
						.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(title);

				icon = (ImageView) view.findViewById(R.id.layout_ltext_rimage_rimage);
			}
			Boolean enable = isEnabled();
			icon.setBackgroundResource(enable ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			return view;
		}

		@Override
		public void performClick() {
			Boolean enable = isEnabled();
			switch (type) {
				case TYPE_SERVICE:
					// Turning the service off requires the password. On success the lock screen
					// and SMS flags are cleared with it, and the rebuilt list shows this when
					// focus returns.
					if (enable) {
						requestPassword(new DismissCallback() {

							@Override
							public void onDismissed(PasswordDialog dialog) {
								if (dialog.isDismissed()) {
									BurglarPrefs.setServiceEnabled(getBaseContext(), false);
									// disable lockscreen and smsnotify when disabling the burglar service
									BurglarPrefs.setLockScreenEnabled(getBaseContext(), false);
									BurglarPrefs.setSmsNotifyEnabled(getBaseContext(), false);
								}
							}

						});
					} else {
						// Turning the service on goes through the setup screens instead of setting
						// the flag here, and only when the SIM is ready; this activity finishes
						// once the setup screen has been started.
						if (BurglarSimChecker.isSimReady(getBaseContext())) {
							Intent intent = new Intent(getBaseContext(),
									BurglarOpenSet1Activity.class);
							BurglarSettingActivity.this.startActivity(intent);
							finish();
						} else {
							showToastRes(R.string.invalid_sim);
						}
					}
					break;

				case TYPE_SMS_NOTIFY:
					// The sub-switches change only while the service is on; the icon is updated
					// directly because no list refresh follows the click.
					if (BurglarPrefs.isServiceEnabled(getBaseContext())) {
						enable = !enable;
						BurglarPrefs.setSmsNotifyEnabled(getBaseContext(), enable);
						icon.setBackgroundResource(enable ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
					} else {
						showToastRes(R.string.please_open_burglar);
					}
					break;

				case TYPE_LOCK_SCREEN:
					if (BurglarPrefs.isServiceEnabled(getBaseContext())) {
						enable = !enable;
						BurglarPrefs.setLockScreenEnabled(getBaseContext(), enable);
						icon.setBackgroundResource(enable ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
					} else {
						showToastRes(R.string.please_open_burglar);
					}
					break;
			}
		}
	}

	class ChangePhoneItem extends SettingItem {
		private Context context;
		private View view;

		public ChangePhoneItem(Context context) {
			this.context = context;
		}

		/**
		 * The arrow looks disabled while the service is off, matching performClick, which then
		 * only shows a toast.
		 */
		private void updateArrow() {
			Boolean enable = BurglarPrefs.isServiceEnabled(getBaseContext());
			ImageView imageView = (ImageView) view.findViewById(R.id.layout_ltext_rimage_rimage);
			imageView.setBackgroundResource(enable ? R.drawable.arrow_right : R.drawable.arrow_right_disabled);
		}

		@Override
		public View getView2() {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_ltext_rimage, null);
				TextView textView = (TextView) view
					.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(context.getString(R.string.change_burglar_password_phonenum));
			}
			updateArrow();

			return view;
		}

		@Override
		public void performClick() {
			Boolean enable = BurglarPrefs.isServiceEnabled(getBaseContext());
			if (enable) {
				// Unlike turning the service on, this opens the setup screen without finishing, so
				// the list is still here when the user returns.
				requestPassword(new DismissCallback() {

					@Override
					public void onDismissed(PasswordDialog dialog) {
						if (dialog.isDismissed()) {
							Intent intent = new Intent(getBaseContext(),
									BurglarOpenSet1Activity.class);
							BurglarSettingActivity.this.startActivity(intent);
						}
					}
				});
			} else {
				showToastRes(R.string.please_open_burglar);
			}
		}
	}
}
