/*
 * Supplies a shared screen frame for subclasses: a header with back and setting buttons, title and
 * subtitle, a content area, a bottom area and a loading spinner, all from activity_base.
 * Subclasses store header settings and views through the protected setters before calling
 * super.onCreate, which inflates the frame, inserts the stored views and wires the header from the
 * stored fields; the title and content-layout setters also work after the window exists. It also
 * forces default configuration on resources, reuses one toast, offers a timed double-press exit
 * and reports start and stop to ScreenTracker.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * 基础activity
 */
public class BaseActivity extends Activity {
	private String title;
	private String subtitle;
	private int backIconRes;
	private int settingIconRes;
	private OnClickListener settingListener;
	private OnClickListener backListener;
	private View contentView;
	private View bottomView;
	private Toast toast;
	private boolean exitOnBack = false;
	private long lastBackPressTime = 0;
	/**
	 * Highlights a pressed header button and clears it on release or cancel; returning false lets
	 * the click listener still receive the event.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.color.pressed_background);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(0);
			}
			return false;
		}
	};

	protected Toast getToast() {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		return toast;
	}

	/**
	 * One toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * the last one.
	 */
	public void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	public void showToastRes(int res) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(res);
		toast.show();
	}

	@Override
	public void onBackPressed() {
		if (toast != null) {
			toast.cancel();
		}
		if (exitOnBack) {
			// Exits only on a second press within two seconds of the first. lastBackPressTime
			// starts at 0, so the first press always shows the hint; presses at 0 s and 1.5 s
			// finish the screen and end the process, while a press at 3 s shows the hint again.
			if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
				Toast.makeText(getApplicationContext(), R.string.retry_exit,
						Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base);
		// Makes RESULT_OK with the launching intent the default result, so a caller waiting for a
		// result gets OK unless the subclass sets another.
		setResult(RESULT_OK, this.getIntent());
		if (EditionConfig.isEdition108()) {
			((View) findViewById(R.id.layout_header_backbutton_layout).getParent())
					.setBackgroundColor(0xff042B7B);
		}
		// Only views stored before this point are inserted here; setContentLayout handles a layout
		// handed over later.
		if (contentView != null) {
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.activity_base_context_view);
			frameLayout.addView(contentView);
			if (EditionConfig.isEdition108()) {
				frameLayout.setBackgroundColor(0xff042B7B);
			}
		}
		if (bottomView != null) {
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.activity_base_bottom);
			frameLayout.addView(bottomView);
			if (EditionConfig.isEdition108()) {
				frameLayout.setBackgroundColor(0xff042B7B);
			}
		}
		setupHeader();
	}

	private void setupHeader() {
		View headerView = findViewById(R.id.activity_base_header);
		View backLayout = headerView.findViewById(R.id.layout_header_backbutton_layout);

		// With no custom back icon the whole back area runs backListener if set, otherwise closes
		// the screen, and shows the press highlight.
		if (backIconRes == 0) {
			if (backListener != null) {
				backLayout.setOnClickListener(backListener);
			} else {
				backLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			backLayout.setOnTouchListener(touchListener);
		} else {
			// With a custom icon, other editions show it and attach backListener only if set, with
			// no default finish; edition 108 makes the icon fully transparent and attaches no
			// listener.
			if (!EditionConfig.isEdition108()) {
				((ImageView) headerView.findViewById(R.id.layout_header_backbutton)).setBackgroundResource(backIconRes);
				if (backListener != null) {
					backLayout.setOnClickListener(backListener);
				}
			} else {
				((ImageView) headerView.findViewById(R.id.layout_header_backbutton)).setAlpha(0.0f);
			}
		}

		ImageView settingImageView = (ImageView) headerView.findViewById(R.id.layout_header_setting);
		if (settingIconRes != 0) {
			settingImageView.setImageResource(settingIconRes);
		}

		View settingLayout = headerView.findViewById(R.id.layout_header_setting_layout);
		// The setting button is hidden unless a listener was supplied; setting an icon alone does
		// not make it visible.
		if (settingListener != null) {
			settingLayout.setOnClickListener(settingListener);
		} else {
			settingLayout.setVisibility(View.GONE);
		}
		settingLayout.setOnTouchListener(touchListener);

		TextView titleTextView = (TextView) headerView.findViewById(R.id.layout_header_title);
		TextView subtitleTextView = (TextView) headerView.findViewById(R.id.layout_header_subtitle);
		titleTextView.setText(title);
		subtitleTextView.setText(subtitle);
	}

	protected void setTitleRes(int res) {
		this.title = getString(res);
	}

	protected void setTitle2(String str) {
		this.title = str;
		// Screens that set their title after onCreate: the header is up already.
		if (getWindow().peekDecorView() != null) {
			((TextView) findViewById(R.id.layout_header_title)).setText(str);
		}
	}

	protected void setBackIconRes(int backIconRes) {
		this.backIconRes = backIconRes;
	}

	protected void setSettingIconRes(int settingIconRes) {
		this.settingIconRes = settingIconRes;
	}

	protected void setSettingListener(OnClickListener settingListener) {
		this.settingListener = settingListener;
	}

	protected void setBackListener(OnClickListener backListener) {
		this.backListener = backListener;
	}

	protected void setContentLayout(int resId) {
		LayoutInflater inflater = getLayoutInflater();
		contentView = inflater.inflate(resId, null);
		// Screens that hand over their layout after onCreate: the frame is up already.
		if (getWindow().peekDecorView() != null) {
			((FrameLayout) findViewById(R.id.activity_base_context_view)).addView(contentView);
		}
	}

	protected void setContentArea(View view) {
		contentView = view;
	}

	protected void showLoading() {
		Animation animation = AnimationUtils.loadAnimation(
				getBaseContext(), R.anim.spin_rotate_right);
		ImageView view =(ImageView) findViewById(R.id.activity_base_context_loadprogress);
		view.setVisibility(View.VISIBLE);
		view.setAnimation(animation);
	}

	protected void hideLoading() {
		ImageView view =(ImageView) findViewById(R.id.activity_base_context_loadprogress);
		view.setVisibility(View.GONE);
		view.clearAnimation();
	}

	protected void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		// Nothing has focus, so there is no window token to close the keyboard from.
		if (focusView == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(focusView
				.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration config = new Configuration();
		// A fresh default configuration is applied on every call, so values it holds, such as font
		// scale, are the defaults rather than the device's.
		config.setToDefaults();

		// API 17 and later read resources from a new configuration context; older versions
		// overwrite the configuration of the shared Resources object in place.
		if (Build.VERSION.SDK_INT >= 17) {
			Context configurationContext = this.createConfigurationContext(config);
			resources = configurationContext.getResources();
		} else {
			resources.updateConfiguration(config,resources.getDisplayMetrics());
		}
		return resources;
	}

	// ---------------begin--------analytics-------------------//
	@Override
	protected void onPause() {
		ScreenTracker.getInstance().trackPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		ScreenTracker.getInstance().trackResume(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		ScreenTracker.getInstance().trackStart(this);		
		super.onStart();
	}

	@Override
	protected void onStop() {
		ScreenTracker.getInstance().trackStop(this);
		super.onStop();
	}
	// ----------------end-----analytics-------------------//
	
}
