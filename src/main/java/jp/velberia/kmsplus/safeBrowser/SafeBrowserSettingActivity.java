/*
 * Builds the browser settings screen from two lists whose rows depend on FeatureFlags and the SDK
 * level. The first list opens sub-screens by each row's type code. The second list holds an
 * optional shortcut row and an optional VPN switch row. Each row is a ListItem that inflates and
 * caches its own view, and subclasses turn the icon into a switch image or reveal a shortcut
 * button. Tapping the switch row opens a confirm dialog, and confirming either stops BlockService
 * or asks for VPN consent; a granted result for request code 15 starts BlockService with the
 * install alarm extra.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import common.InstallInfo;
import h2.BaseActivity2;
import h2.CustomDialog;
import h2.AppNavigator;
import h2.VpnHelper;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.FeatureFlags;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity;
import jp.velberia.kmsplus.vpn.BlockService;

/**
 * 安全浏览器的设置Activity
 */
public class SafeBrowserSettingActivity extends BaseActivity2 {
	/**
	 * Rows are added conditionally, so a row's position varies between editions; click handling
	 * therefore uses each item's type rather than its position.
	 */
	public ItemListAdapter mainAdapter;
	public ItemListAdapter shortcutAdapter;
	final public String logTag = "SafeBrowserSetting";

    /**
     * The positive button checks BlockService.isVpnRunning when it is pressed, not when the dialog
     * opens, and sets the switch image before the service has actually started or stopped.
     */
    public final void showVpnDialog(String title, String subtitle, final ImageView switchView) {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(subtitle);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setNegativeButtonText(getString(R.string.cancer));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (BlockService.isVpnRunning()) {
                    // turn VPN off
                    switchView.setBackgroundResource(R.drawable.switch_off_normal);
                    BlockService.stopAndRestart(SafeBrowserSettingActivity.this);
                } else {
                    // turn VPN on
                    switchView.setBackgroundResource(R.drawable.switch_on_normal);
                    requestVpnPermission();
                }
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, so the result
     * handler is called directly with RESULT_OK and takes the same path as a granted system
     * dialog.
     */
    public final void requestVpnPermission() {
        Intent i = VpnService.prepare(this);
        if (i != null) {
            // Request code 15 is the value onActivityResult matches to start the service.
            startActivityForResult(i, 15);
        } else {
            onActivityResult(15, RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a granted request with code 15 starts BlockService; other codes are left to the
        // superclass call above.
        if (request == 15 && result == RESULT_OK) {
            // Start the service
            Intent intent = new Intent(SafeBrowserSettingActivity.this, BlockService.class);
            intent.putExtra("alarm", InstallInfo.getInstance(this).getAlarm());
            startService(intent);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_safe_browser_setting);
        setTitleText(getString(R.string.setting));

		initViews();
	}

	public final void initViews() {
		// Type codes 0 to 4 are the keys the click switch below maps to a target screen or action.
		mainAdapter = new ItemListAdapter();
		mainAdapter.addItem(new ListItem(getBaseContext(),
				R.string.browser_homepage_setting, "", R.drawable.arrow_right,
                0));

		mainAdapter.addItem(new ListItem(getBaseContext(),
				R.string.browser_blacklist_setting, "", R.drawable.arrow_right,
                1));

		mainAdapter.addItem(new ListItem(getBaseContext(),
				R.string.browser_bookmark_setting, "", R.drawable.arrow_right,
                2));

        // The blue-light row needs all three exclusions to be off and an SDK level no higher than
        // R, which is API 30.
        if(!FeatureFlags.isShortcutExcludedEdition() && !FeatureFlags.isVpnExcludedEdition() && !FeatureFlags.isBlueLightExcludedEdition() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            mainAdapter.addItem(new ListItem(getBaseContext(),
                    R.string.bluelightcut_title, "", R.drawable.arrow_right,
                    3));
        }
        // The auto on/off row appears if any one of these four flags is set.
        if (FeatureFlags.isAutoOnOffEdition() || FeatureFlags.hasAutoOnOff() || FeatureFlags.supportsAutoOnOff() || FeatureFlags.isShortcutExcludedEdition()) {
            mainAdapter.addItem(new ListItem(getBaseContext(),
                    R.string.auto_on_off, "", R.drawable.arrow_right,
                    4));
        }

		CornerListView mainListView = (CornerListView) findViewById(R.id.activity_safe_browser_setting_listview);
		mainListView.setAdapter(mainAdapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is looked up by position and dispatched on its type. For example,
				// without the blue-light row the auto on/off row sits at position 3 but still
				// carries type 4.
				ListItem item = mainAdapter.items.get(position);
				Intent intent;
				int type = item.type;
				switch(type) {
                    case 0:
                        intent = new Intent(SafeBrowserSettingActivity.this, EditHomepageActivity.class);
                        break;
                    case 1:
                        intent = new Intent(SafeBrowserSettingActivity.this, WebBlackListActivity.class);
                        break;
                    case 2:
                        intent = new Intent(SafeBrowserSettingActivity.this, WebBookmarkListActivity.class);
                        break;
                    case 3:
                        intent = new Intent(SafeBrowserSettingActivity.this, BlueLightCutMainActivity.class);
                        break;
                    case 4:
                        // Type 4 hands off to VpnHelper and returns early, so startActivity is
                        // never reached with an unset intent.
                        VpnHelper.openAutoOnOff(SafeBrowserSettingActivity.this);
                        return;
                    default:
                        return;
				}
				startActivity(intent);
			}
		});

		CornerListView secondListView = (CornerListView) findViewById(R.id.activity_safe_browser_setting_listview2);
		shortcutAdapter = new ItemListAdapter();
        // Editions that exclude shortcuts get no shortcut row, which moves the VPN switch row to
        // position 0.
        if (!FeatureFlags.isShortcutExcludedEdition()) {
            shortcutAdapter.addItem(new ShortcutItem(getBaseContext(),
                    R.string.browser_add_shortcut, ""));
        }

        if(FeatureFlags.isVpnEdition() || FeatureFlags.isShortcutExcludedEdition()) {
            // Even in a VPN-capable edition, the switch row is dropped if VPN or blue light is
            // excluded or the switch is hidden.
            if(!FeatureFlags.isVpnExcludedEdition() && !FeatureFlags.isBlueLightExcludedEdition() && !FeatureFlags.isVpnSwitchHidden()) {
                shortcutAdapter.addItem(new SwitchItem(getBaseContext(),
                        R.string.vpn_request_title, getString(R.string.vpn_switch_subtitle), 0));
            }
        }

		secondListView.setAdapter(shortcutAdapter);
		secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Only the VPN switch row reacts: second after the shortcut row, first without it.
                if(shortcutAdapter.items.get(pos) instanceof SwitchItem) {
                    // The switch image is the row's icon ImageView, which SwitchItem repurposes;
                    // it is passed on so the dialog can redraw it.
                    final ImageView switchView = (ImageView) view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                    if(BlockService.isVpnRunning()) {
                        // Show off dialog
                        showVpnDialog(getString(R.string.vpn_switch_off_title), getString(R.string.vpn_switch_off),
                                switchView);
                    } else {
                        showVpnDialog(getString(R.string.vpn_switch_on_title), getString(R.string.vpn_switch_on),
                                switchView);
                    }
                }
            }
        });
	}

	public class ItemListAdapter extends BaseAdapter {
		/**
		 * Items are shown in the order they were added.
		 */
		final public List<ListItem> items = new ArrayList<>();

		public void addItem(ListItem item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// The recycled view argument is ignored; each item returns its own cached view, so
			// every row keeps one view instance.
			ListItem item = items.get(i);
			View result = item.createView();
			return result;
		}
	}

	public class ListItem {
		public TextView titleView;
		public ImageView iconView;
		public Button shortcutButton;
		public TextView subtitleView;
		public View rootView;
		final public Context context;
		final public int titleRes;
		final public String subtitle;
		final public int type;
		final public int iconRes;

		public ListItem(Context context, int titleRes, String subtitle,
				int iconRes, int type) {
			this.context = context;
			this.titleRes = titleRes;
			this.subtitle = subtitle;
			this.iconRes = iconRes;
			this.type = type;
		}

		public View createView() {
			// The layout is inflated only on the first call; later calls reuse rootView, but
			// bindViews still runs every time.
			if (rootView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rootView = vi.inflate(
						R.layout.layout_safebrowser_listitem, null);
				titleView = (TextView) rootView
						.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
				titleView.setText(titleRes);

				subtitleView = (TextView) rootView
						.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
				// An empty subtitle removes its view with GONE, so the title takes up the row.
				if (!TextUtils.isEmpty(subtitle)) {
					subtitleView.setText(subtitle);
				} else {
					subtitleView.setVisibility(View.GONE);
				}

				iconView = (ImageView) rootView
						.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
				// An iconRes of 0 hides the icon; both the shortcut row and the switch row pass 0.
				if (iconRes != 0) {
					iconView.setBackgroundResource(iconRes);
				} else {
					iconView.setVisibility(View.GONE);
				}
				shortcutButton = (Button) rootView
						.findViewById(R.id.btn_add_shortcut);
			}
			bindViews();
			return rootView;
		}

        /**
         * A no-op hook that subclasses override to attach behaviour after the views exist.
         */
        public void bindViews() {
		}
	}
	
	public class SwitchItem extends ListItem {
		public int switchId;

		public SwitchItem(Context context, int titleRes, String subtitle, int id) {
			// The icon is 0 and the type is 0; the second list's click handler identifies this row
			// with instanceof, not by type.
			super(context, titleRes, subtitle, 0, 0);
			this.switchId = id;
		}

		@Override
		public View createView() {
			super.createView();
			// The icon hidden by the base class for iconRes 0 is made visible again, then drawn on
			// or off from the current VPN state on each getView.
			iconView.setVisibility(View.VISIBLE);
			boolean isOn = isSwitchOn(switchId);
			if(isOn) {
				iconView.setBackgroundResource(R.drawable.switch_on_normal);
			} else {
				iconView.setBackgroundResource(R.drawable.switch_off_normal);
			}
			
			return rootView;
		}
		
		@Override
		public void bindViews() {
			super.bindViews();
		}

        /**
         * Only id 0 is mapped, to the VPN running state; every other id reports off.
         */
        public boolean isSwitchOn(int id) {
            switch (id) {
                case 0:
                    return BlockService.isVpnRunning();
            }
            return false;
        }
	}

	public class ShortcutItem extends ListItem {
		public ShortcutItem(Context context, int titleRes, String subtitle) {
			super(context, titleRes, subtitle, 0, 0);
		}

		@Override
		public void bindViews() {
			// The button exists in the shared row layout, but only the shortcut row makes it
			// visible; its listener is set again on each bind.
			shortcutButton.setVisibility(View.VISIBLE);
			shortcutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// create shortcut
					try {
						// Below API 26 a legacy shortcut is also added; addShortcut then runs on
						// every SDK level.
						if (Build.VERSION.SDK_INT < 26) {
							AppNavigator.addLegacyShortcut(getBaseContext(),
								TabSwitcherWebActivity.class,
								getString(R.string.browser_shortcut_name));
						}
						AppNavigator.addShortcut(getBaseContext(),
								TabSwitcherWebActivity.class,
								getString(R.string.browser_shortcut_name));

					} catch (Exception e) {
						// Failures are logged and ignored; String.valueOf turns a null message
						// into the text "null".
						Log.d(logTag, String.valueOf(e.getMessage()));
					}
				}
			});
			super.bindViews();
		}
	}
}
