/*
 * Lets the user pick one of six screen color-temperature modes and an intensity, and keeps an
 * ongoing notification's on/off state in step with them. The state lives in BlueLightCutPrefs as a
 * mode id, a switch flag and an intensity fraction. Each handler writes there, then starts or
 * stops BlueLightCutService and repaints the icons, the temperature label and the notification
 * from the stored values. onResume rebuilds the views through initViews, which empties holders,
 * and then setupRecyclerView, whose adapter refills holders as the six grid rows bind. A tap on a
 * row goes through selectMode to turnOnMode or turnOffMode, while the switch toggles the whole
 * feature; tapping the notification while the feature is on reopens this screen with an extra that
 * onResume treats as a request to switch off.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.mguardprooem12.R;

import common.AppNavigator;
import common.BaseActivity;

import java.util.ArrayList;

import jp.velberia.kmsplus.FeatureFlags;

import n2.BlueLightCutFilter;
import n2.BlueLightCutPrefs;

public class BlueLightCutMainActivity extends BaseActivity {
	// ui elements
	public RecyclerView recyclerView;
	/**
	 * Its progress is divided by maxIntensity when saved and by a literal 200 in the live
	 * listener; restoring multiplies the saved fraction back by maxIntensity.
	 */
	public SeekBar intensitySeekBar;
	/**
	 * Shows the Kelvin value of the selected mode; 3200K is shown whenever nothing is selected or
	 * a mode is turned off.
	 */
	public TextView colorTemperatureText;
	public TextView intensityText;
	/**
	 * Its background drawable is the only visual of the feature-wide switch flag, so every path in
	 * this class that changes that flag also repaints it here.
	 */
	public ImageView switcher;

	// color mode list
	public ArrayList<ColorModeHolder> holders;

	/**
	 * Tag for the debug logs of permission, slider and row-tap events.
	 */
	public final String logTag = "BlueLightCut";

	// recyclerview adapter
	public ModeAdapter adapter;

	// notification view
	public RemoteViews notificationViews;

	// settings button click listener
	public View.OnClickListener settingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the settings screen; this listener is passed to the base class in onCreate.
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), BlueLightCutSettingActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Divisor that turns seek bar progress into the stored intensity fraction, e.g. progress 100
	 * gives 0.5; the seek bar listener hard-codes the same 200, so the two must change together.
	 */
	public int maxIntensity = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Title, layout and the settings listener are handed to the base class before
		// super.onCreate runs; keep them ahead of that call.
		setTitleText(getString(R.string.bluelightcut_title));
		setContentLayout(R.layout.activity_bluelightcut);
		setSettingClickListener(settingsClickListener);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Views and the adapter are rebuilt on every resume, not just on create, so the stored
		// state is re-read each time. initViews must run first because it creates the empty
		// holders list that the new adapter fills while binding.
		initViews();
		setupRecyclerView();
		Intent intent = getIntent();
		// True only when the launch came from the notification while the switch was on (see
		// createNotificationViews); that tap means switch the feature off.
		if (intent.getBooleanExtra("bluelight_switcher_state", false)) {
			// The extra is removed so a later resume with the same intent does not switch the
			// feature off again.
			intent.removeExtra("bluelight_switcher_state");
			BlueLightCutPrefs.setMode(getBaseContext(), "");
			BlueLightCutPrefs.setSwitchOn(getBaseContext(), false);
			switcher.setBackgroundResource(R.drawable.switch_off_normal);
			stopBlueLightService();
			// holders is empty right after initViews, so this mainly sets the label back to 3200K;
			// the rows pick unselected icons when they bind, because the mode and flag were
			// already cleared.
			resetAllHolderIcons();
			BlueLightCutPrefs.setMode(getBaseContext(), "");
			// -1 marks that no intensity is stored; in this class it is always written together
			// with an empty mode, and initViews reads the intensity only when a mode is stored.
			BlueLightCutPrefs.setIntensity(getBaseContext(), -1);
		}
		// Rebuilt on every resume so the notification's subtitle, switch icon and tap extra match
		// the current switch flag.
		showNotification();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the slider only while the feature is on, e.g. progress 150 is stored as 0.75; when
		// off, the value last written elsewhere stays.
		if (BlueLightCutPrefs.isSwitchOn(getBaseContext())) {
			// if the switcher is true(on)
			float alpha = (float) intensitySeekBar.getProgress() / maxIntensity;
			BlueLightCutPrefs.setIntensity(getBaseContext(), alpha);
		}
	}

	/**
	 * initialize notification views
	 */
	public final RemoteViews createNotificationViews() {
		// Content is built from the stored switch flag, so callers must update BlueLightCutPrefs
		// before calling this, as turnOnMode and turnOffMode do through showNotification.
		notificationViews = new RemoteViews(getPackageName(), R.layout.layout_bluelight_notification_new);
		notificationViews.setImageViewResource(R.id.noti_icon, R.drawable.main_icon);
		// Lets the subtitle wrap to two lines instead of being cut to one.
		notificationViews.setBoolean(R.id.noti_subtitle, "setSingleLine", false);
		notificationViews.setInt(R.id.noti_subtitle, "setMaxLines", 2);
		notificationViews.setTextViewText(R.id.noti_title, getString(R.string.app_name));
		notificationViews.setViewVisibility(R.id.noti_subtitle, View.VISIBLE);
		notificationViews.setViewVisibility(R.id.noti_sub_connected_info, View.GONE);
		// While off, the subtitle uses the string named for turning on and the icon shows off;
		// while on, the reverse.
		if (BlueLightCutPrefs.isSwitchOn(getBaseContext()) == false) {
			//當前開關状态是off
			notificationViews.setTextViewText(R.id.noti_subtitle, getString(R.string.bluelightcut_notifiction_on_subtitle));
			notificationViews.setImageViewResource(R.id.notification_switch, R.drawable.switch_off_normal);
		} else {
			notificationViews.setTextViewText(R.id.noti_subtitle, getString(R.string.bluelightcut_notifiction_off_subtitle));
			notificationViews.setImageViewResource(R.id.notification_switch, R.drawable.switch_on_normal);
		}
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), BlueLightCutMainActivity.class);
		// 不重複開激活的activity
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The extra records the state at build time: a tap while on makes onResume switch the
		// feature off, a tap while off only opens the screen.
		if (BlueLightCutPrefs.isSwitchOn(getBaseContext())) {
			//當前開關是on
			intent.putExtra("bluelight_switcher_state", true);
		} else {
			intent.putExtra("bluelight_switcher_state", false);
		}
		// With request code 1 and an intent that differs only in extras, the earlier PendingIntent
		// would match; FLAG_CANCEL_CURRENT replaces it so the new extra is the one delivered.
		PendingIntent showNotificationIntent = PendingIntent.getActivity(
				getBaseContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The whole notification layout is the tap target.
		notificationViews.setOnClickPendingIntent(R.id.content, showNotificationIntent);
		return notificationViews;
	}

	/**
	 * close the screen when the overlay permission was not granted
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the overlay-permission request started in initViews is handled; if the user returns
		// without granting it, the screen closes rather than running without the permission.
		if (requestCode == permissionRequestCode) {
			if (!AppNavigator.hasOverlayPermission(this)) {
				finish();
			}
		}
	}

	/**
	 * the permission setting activity request code
	 */
	public final int permissionRequestCode = 10001;

	/**
	 * initialize views and restore the saved switcher and intensity state
	 */
	public final void initViews() {
		// A missing overlay permission is requested with request code 10001, but setup continues;
		// the result arrives in onActivityResult.
		if (!AppNavigator.hasOverlayPermission(this)) {
			Log.d(logTag, "permission denied");
			AppNavigator.requestOverlayPermission(this, getResources().getString(R.string.splash_overlay_auth),
					getPackageName(), permissionRequestCode);
		}
		// A fresh list on each resume; the adapter created afterwards in setupRecyclerView appends
		// each holder as it binds, so index lookups see an empty list until then.
		holders = new ArrayList<>();
		colorTemperatureText = (TextView) findViewById(R.id.bluelight_color_temperature);
		// Default label; refreshAllHolderIcons or updateModeHolder replaces it when a selected
		// mode is found.
		colorTemperatureText.setText("3200K");
		recyclerView = (RecyclerView) findViewById(R.id.bluelight_recycler_view);
		intensitySeekBar = (SeekBar) findViewById(R.id.intensity_seekBar);
		intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Live preview: the label and overlay alpha follow every change, including
				// setProgress calls from code, but nothing is saved here (onStop and selectMode
				// save). Example: progress 50 shows "50%" and sets alpha 0.25.
				intensityText.setText(progress + "%");
				BlueLightCutFilter overlay = BlueLightCutFilter.getInstance();
				// When getInstance returns null, only the label changes.
				if (overlay != null) {
					float alpha = progress / 200.0F;
					Log.d(logTag, "progress: " + alpha);
					overlay.setAlpha(alpha);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Must be assigned before the setProgress call below, because that call can fire the
		// listener, which writes to this view.
		intensityText = (TextView) findViewById(R.id.bluelight_color_intensity);
		if (BlueLightCutPrefs.getMode(getBaseContext()).equals("")) {
			// no mode saved yet, show the seek bar's current value
			intensityText.setText(intensitySeekBar.getProgress() + "%");
		} else {
			// Saved fraction scaled back to progress, e.g. 0.35 × 200 = 70, shown as "70%"; the
			// cast truncates, so 0.3456 gives 69.
			float intensity = BlueLightCutPrefs.getIntensity(getBaseContext()) * maxIntensity;
			intensityText.setText((int) intensity + "%");
			intensitySeekBar.setProgress((int) intensity);
		}
		switcher = (ImageView) findViewById(R.id.bluelight_switcher);
		// The switch flag is derived from the mode on every resume: any stored mode means on, none
		// means off, overwriting whatever flag was stored.
		if (BlueLightCutPrefs.getMode(getBaseContext()).equals("")) {
			BlueLightCutPrefs.setSwitchOn(getBaseContext(), false);
			switcher.setBackgroundResource(R.drawable.switch_off_normal);
		} else {
			BlueLightCutPrefs.setSwitchOn(getBaseContext(), true);
			switcher.setBackgroundResource(R.drawable.switch_on_normal);
		}
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the stored flag and reads it back, so the repaint and the branch below
				// follow the stored value.
				boolean switchOn = BlueLightCutPrefs.isSwitchOn(getBaseContext());
				BlueLightCutPrefs.setSwitchOn(getBaseContext(), !switchOn);
				boolean nowOn = BlueLightCutPrefs.isSwitchOn(getBaseContext());
				switcher.setBackgroundResource(nowOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
				// Turning off clears mode and intensity together, so the next initViews sees the
				// feature as off.
				if (!nowOn) {
					stopBlueLightService();
					resetAllHolderIcons();
					BlueLightCutPrefs.setMode(getBaseContext(), "");
					BlueLightCutPrefs.setIntensity(getBaseContext(), -1.0F);
				} else {
					// Turning on reuses a stored mode if there is one; otherwise the current
					// slider value is saved first, e.g. progress 60 stores 0.3.
					if (!TextUtils.isEmpty(BlueLightCutPrefs.getMode(getBaseContext()))) {
						Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
						startService(intent);
					} else {
						// no mode selected yet, start with the night mode
						float alpha = (float) intensitySeekBar.getProgress() / maxIntensity;
						BlueLightCutPrefs.setIntensity(getBaseContext(), alpha);
						BlueLightCutPrefs.setMode(getBaseContext(), "NightTimeMode");
						Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
						startService(intent);
						colorTemperatureText.setText("3200K");
					}
					// Marks the row of the stored mode as selected and sets the label to its
					// temperature.
					refreshAllHolderIcons();
				}
				// Refreshed after either branch so the notification switch and tap extra follow
				// the new state.
				showNotification();
			}
		});
		// Sends a start request to the service on each resume while a mode is stored and the
		// switch is on. holders was emptied above, so the icon refresh finds no rows yet; the
		// selected icon comes from updateModeHolder when the rows bind.
		if (!TextUtils.isEmpty(BlueLightCutPrefs.getMode(getBaseContext()))
				&& BlueLightCutPrefs.isSwitchOn(getBaseContext())) {
			startService(new Intent(this, BlueLightCutService.class));
			refreshAllHolderIcons();
		}
		((TextView) findViewById(R.id.detail)).setTextColor(
				getResources().getColor(FeatureFlags.isHighlightTheme() ? R.color.yellow : R.color.white));
	}

	/**
	 * initialize recycler view
	 */
	public final void setupRecyclerView() {
		LinearLayoutManager lm = new LinearLayoutManager(this);
		// Three columns for the six rows from getItemCount, so the modes form two rows of three.
		GridLayoutManager gm = new GridLayoutManager(getBaseContext(), 3);
		recyclerView.setLayoutManager(gm);
		// A new adapter on each resume makes every row bind again, refilling the holders list that
		// initViews emptied.
		adapter = new ModeAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * stop color temperature setting
	 */
	public final void stopBlueLightService() {
		// Stopping a service that is not running does nothing, so every off path can call this.
		Intent intent = new Intent(this, BlueLightCutService.class);
		// 停止色溫調整Service
		stopService(intent);
	}

	/**
	 * reset all holders' buttons icon
	 */
	public final void resetAllHolderIcons() {
		// 重設按鈕色溫圖式
		colorTemperatureText.setText("3200K");

		// Index i is taken as the adapter position, which holds when the rows were bound in order
		// 0 to 5; entries past index 5 are left alone.
		for (int i = 0; i < holders.size(); i++) {
			if (i == 0) {
				// 第一個色溫
				holders.get(i).image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
			} else if (i == 1) {
				// 第二個色溫
				holders.get(i).image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
			} else if (i == 2) {
				// 第三個色溫
				holders.get(i).image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
			} else if (i == 3) {
				// 第四個色溫
				holders.get(i).image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
			} else if (i == 4) {
				// 第五個色溫
				holders.get(i).image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
			} else if (i == 5) {
				// 第6個色溫
				holders.get(i).image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
			}
		}
	}

	/**
	 * refresh all image icons
	 */
	public final void refreshAllHolderIcons() {
		// 重設按鈕色溫圖式

		for (int i = 0; i < holders.size(); i++) {
			// Each index has a fixed mode id (0 Night, 1 Day, 2 Twilight, 3 Tungsten, 4
			// Fluorescent, 5 Candle), in the same order as updateModeHolder and selectMode. Only
			// the holder whose id matches the stored mode gets the selected icon and sets the
			// label; if none matches, all icons are unselected and the label keeps its text.
			if (i == 0) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("NightTimeMode")) {
					colorTemperatureText.setText("3200K");
					// 第一個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode_selected));
				} else {
					// 第一個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
				}
			} else if (i == 1) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("DayTimeMode")) {
					colorTemperatureText.setText("3600K");
					// 第二個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode_selected));
				} else {
					// 第二個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
				}
			} else if (i == 2) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TwilightMode")) {
					colorTemperatureText.setText("2000K");
					// 第三個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode_selected));
				} else {
					// 第三個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
				}
			} else if (i == 3) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TungstenMode")) {
					colorTemperatureText.setText("2700K");
					// 第四個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode_selected));
				} else {
					// 第四個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
				}
			} else if (i == 4) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("FluorescentMode")) {
					colorTemperatureText.setText("3400K");
					// 第五個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode_selected));
				} else {
					// 第五個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
				}
			} else if (i == 5) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("CandleLightMode")) {
					colorTemperatureText.setText("1800K");
					// 第6個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode_selected));
				} else {
					// 第6個色溫
					holders.get(i).image.setImageDrawable(
							ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
				}
			}
		}
	}

	/**
	 * show notification
	 */
	public final void showNotification() {
		// Fills notificationViews, which the builder below reads.
		createNotificationViews();
		NotificationCompat.Builder b = null;
		NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a channel is required; creating it again with the same id on later calls
		// keeps the existing channel, and IMPORTANCE_LOW posts without sound.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					String.valueOf(100100),
					"bluelight_channel",
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			notificationMgr.createNotificationChannel(notificationChannel);
			b = new NotificationCompat.Builder(this, String.valueOf(100100));
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			// Before O no channel exists, and both older-version branches build the same way.
			b = new NotificationCompat.Builder(getBaseContext());
		}
		else {
			b = new NotificationCompat.Builder(getBaseContext());
		}
		// Ongoing keeps the notification from being swiped away.
		Notification notification = b
				.setSmallIcon(R.drawable.main_icon_5plus)
				.setContent(notificationViews)
				.setOngoing(true)
				.build();
		// The fixed id 100100 makes each call replace the earlier notification instead of adding
		// another.
		notificationMgr.notify(100100, notification);
	}

	/**
	 * turn off the screen mode
	 */
	public final void turnOffMode(String id, ColorModeHolder holder) {
		// Clears the feature-wide state first, then resets only the tapped row's icon, since
		// selectMode already reset the others. The label returns to 3200K for every mode, and an
		// id outside the six leaves the icon unchanged.
		stopBlueLightService();

		BlueLightCutPrefs.setMode(getBaseContext(), "");
		BlueLightCutPrefs.setSwitchOn(getBaseContext(), false);
		switcher.setBackgroundResource(R.drawable.switch_off_normal);
		showNotification();
		if (id.equals("NightTimeMode")) {
			colorTemperatureText.setText("3200K");
			// 第一個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));

		} else if (id.equals("DayTimeMode")) {
			colorTemperatureText.setText("3200K");
			// 第二個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
		} else if (id.equals("TwilightMode")) {
			colorTemperatureText.setText("3200K");
			// 第N個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
		} else if (id.equals("TungstenMode")) {
			colorTemperatureText.setText("3200K");
			// 第N個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
		} else if (id.equals("FluorescentMode")) {
			colorTemperatureText.setText("3200K");
			// 第N個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
		} else if (id.equals("CandleLightMode")) {
			colorTemperatureText.setText("3200K");
			// 第N個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
		}
	}

	/**
	 * turn on the screen mode
	 */
	public final void turnOnMode(String id, ColorModeHolder holder) {
		String modeName = "";
		// The flag is set and the notification refreshed before the id is checked, so an unknown
		// id returns with the switch on but no mode stored and no service started.
		BlueLightCutPrefs.setSwitchOn(getBaseContext(), true);
		switcher.setBackgroundResource(R.drawable.switch_on_normal);
		showNotification();

		// Each known id starts the service and shows that mode's selected icon and temperature;
		// the mode is written to BlueLightCutPrefs only after the branch.
		Intent intent = new Intent(this, BlueLightCutService.class);
		// 啟動色溫調整Service
		if (id.equals("NightTimeMode")) {
			startService(intent);
			colorTemperatureText.setText("3200K");
			// 第一個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode_selected));
			modeName = "NightTimeMode";
		} else if (id.equals("DayTimeMode")) {
			startService(intent);
			colorTemperatureText.setText("3600K");
			// 第二個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode_selected));
			modeName = "DayTimeMode";
		} else if (id.equals("TwilightMode")) {
			startService(intent);
			colorTemperatureText.setText("2000K");
			// 第三個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode_selected));
			modeName = "TwilightMode";
		} else if (id.equals("TungstenMode")) {
			startService(intent);
			colorTemperatureText.setText("2700K");
			// 第四個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode_selected));
			modeName = "TungstenMode";
		} else if (id.equals("FluorescentMode")) {
			startService(intent);
			colorTemperatureText.setText("3400K");
			// 第五個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode_selected));
			modeName = "FluorescentMode";
		} else if (id.equals("CandleLightMode")) {
			startService(intent);
			colorTemperatureText.setText("1800K");
			// 第6個色溫
			holder.image.setImageDrawable(
					ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode_selected));
			modeName = "CandleLightMode";
		} else {
			return;
		}
		// startService is handled after this main-thread method returns, so the mode written here
		// is already stored when the start request is processed.
		BlueLightCutPrefs.setMode(getBaseContext(), modeName);
	}

	/**
	 * set icon, name and mode of the holder at the given position
	 */
	public final void updateModeHolder(int i, ColorModeHolder holder) {
		// The selected icon and label need both the switch on and a matching mode, so a stored
		// mode with the switch off shows unselected. holder.mode gets the row's fixed id, in the
		// same index order as the other per-row methods.
		if (i == 0) {
			// 第一個色溫
			if (BlueLightCutPrefs.isSwitchOn(getBaseContext())
					&& BlueLightCutPrefs.getMode(getBaseContext()).equals("NightTimeMode")) {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode_selected));
				colorTemperatureText.setText("3200K");
			} else {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
			}
			holder.name.setText(R.string.bluelightcut_mode_night);
			holder.mode = "NightTimeMode";
		} else if (i == 1) {
			// 第二個色溫
			if (BlueLightCutPrefs.isSwitchOn(getBaseContext())
					&& BlueLightCutPrefs.getMode(getBaseContext()).equals("DayTimeMode")) {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode_selected));
				colorTemperatureText.setText("3600K");
			} else {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
			}
			holder.name.setText(R.string.bluelightcut_mode_day);
			holder.mode = "DayTimeMode";
		} else if (i == 2) {
			// 第三個色溫
			if (BlueLightCutPrefs.isSwitchOn(getBaseContext())
					&& BlueLightCutPrefs.getMode(getBaseContext()).equals("TwilightMode")) {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode_selected));
				colorTemperatureText.setText("2000K");
			} else {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
			}
			holder.name.setText(R.string.bluelightcut_mode_twilight);
			holder.mode = "TwilightMode";
		} else if (i == 3) {
			// 第四個色溫
			if (BlueLightCutPrefs.isSwitchOn(getBaseContext())
					&& BlueLightCutPrefs.getMode(getBaseContext()).equals("TungstenMode")) {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode_selected));
				colorTemperatureText.setText("2700K");
			} else {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
			}
			holder.name.setText(R.string.bluelightcut_mode_tungsten);
			holder.mode = "TungstenMode";
		} else if (i == 4) {
			// 第五個色溫
			if (BlueLightCutPrefs.isSwitchOn(getBaseContext())
					&& BlueLightCutPrefs.getMode(getBaseContext()).equals("FluorescentMode")) {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode_selected));
				colorTemperatureText.setText("3400K");
			} else {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
			}
			holder.name.setText(R.string.bluelightcut_mode_fluorescent);
			holder.mode = "FluorescentMode";
		} else if (i == 5) {
			// 第6個色溫
			if (BlueLightCutPrefs.isSwitchOn(getBaseContext())
					&& BlueLightCutPrefs.getMode(getBaseContext()).equals("CandleLightMode")) {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode_selected));
				colorTemperatureText.setText("1800K");
			} else {
				holder.image.setImageDrawable(
						ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
			}
			holder.name.setText(R.string.bluelightcut_mode_candlelight);
			holder.mode = "CandleLightMode";
		}
	}

	/**
	 * select color mode for screen display
	 *
	 * @param position
	 * @param holder
	 */
	public final void selectMode(int position, ColorModeHolder holder) {
		// 重設所有ColorModeHolder樣式
		resetAllHolderIcons();

		// 依設定值設置
		BlueLightCutPrefs.setIntensity(getBaseContext(), (float) intensitySeekBar.getProgress() / maxIntensity);
		// A tap on the row of the active mode turns it off; a tap on any other row turns its mode
		// on, replacing the stored one without stopping the service first. The intensity saved
		// above comes from the slider, e.g. progress 80 stores 0.4, and is kept even when the tap
		// turns the mode off.
		if (position == 0) {
			// 第一個色溫
			String ctMode = BlueLightCutPrefs.getMode(getBaseContext());
			if (ctMode.equals("NightTimeMode")) {
				// 關閉第一個色溫
				turnOffMode("NightTimeMode", holder);

				return;
			}
			turnOnMode("NightTimeMode", holder);
		} else if (position == 1) {
			// 第二個色溫
			String ctMode = BlueLightCutPrefs.getMode(getBaseContext());
			if (ctMode.equals("DayTimeMode")) {
				// 關閉第二個色溫
				turnOffMode("DayTimeMode", holder);
				return;
			}
			turnOnMode("DayTimeMode", holder);
		} else if (position == 2) {
			// 第三個色溫
			String ctMode = BlueLightCutPrefs.getMode(getBaseContext());
			if (ctMode.equals("TwilightMode")) {
				// 關閉第三個色溫
				turnOffMode("TwilightMode", holder);
				return;
			}
			turnOnMode("TwilightMode", holder);
		} else if (position == 3) {
			// 第四個色溫
			String ctMode = BlueLightCutPrefs.getMode(getBaseContext());
			if (ctMode.equals("TungstenMode")) {
				// 關閉第四個色溫
				turnOffMode("TungstenMode", holder);
				return;
			}
			turnOnMode("TungstenMode", holder);
		} else if (position == 4) {
			// 第五個色溫
			String ctMode = BlueLightCutPrefs.getMode(getBaseContext());
			if (ctMode.equals("FluorescentMode")) {
				// 關閉第五個色溫
				turnOffMode("FluorescentMode", holder);
				return;
			}
			turnOnMode("FluorescentMode", holder);
		} else if (position == 5) {
			// 第6個色溫
			String ctMode = BlueLightCutPrefs.getMode(getBaseContext());
			if (ctMode.equals("CandleLightMode")) {
				// 關閉第6個色溫
				turnOffMode("CandleLightMode", holder);
				return;
			}
			turnOnMode("CandleLightMode", holder);
		}
	}

	/**
	 * view holder of a color mode item
	 */
	public class ColorModeHolder extends RecyclerView.ViewHolder {
		/**
		 * The row's fixed mode id, written by updateModeHolder when the row binds.
		 */
		public String mode;
		/**
		 * Tap target of the row; its drawable switches between the normal and selected icon.
		 */
		public ImageView image;
		public TextView name;

		public ColorModeHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.bluelight_color_Image);
			name = (TextView) v.findViewById(R.id.bluelight_color_name);
		}

	}

	/**
	 * adapter for recyclerview
	 */
	public class ModeAdapter extends RecyclerView.Adapter {

		/**
		 * Context used to inflate rows; the activity passes itself.
		 */
		public Context context;

		public ModeAdapter(Context context) {
			this.context = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			// The second parameter is the view type; every row uses the same layout.
			View v = LayoutInflater.from(context).inflate(R.layout.layout_bluelightcut_item, parent, false);
			return new ColorModeHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ColorModeHolder modeHolder = (ColorModeHolder) holder;
			// Each bind appends the holder to holders and sets a new click listener capturing this
			// position, so a tap always maps to the row's fixed mode.
			updateModeHolder(position, modeHolder);
			holders.add(modeHolder);
			modeHolder.image.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(logTag, "position:" + position);
							selectMode(position, modeHolder);
						}
					});
		}

		/**
		 * Must match the six index branches in the per-row methods; rows past index 5 would get no
		 * name, icon or mode.
		 */
		@Override
		public int getItemCount() {
			// only display 6 items
			return 6;
		}
	}

}
