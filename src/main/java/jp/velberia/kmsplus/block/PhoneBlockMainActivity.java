package jp.velberia.kmsplus.block;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.NoScrollViewPager;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.privacy.PrivacyDatabase;

/**
 * The call and SMS block screen: block list, allow list, blocked SMS and the rule settings, one
 * tab each. Every change of the phone_block URI reloads the lists and the pages.
 */
public class PhoneBlockMainActivity extends BaseActivity {
	private TabBar tabBar;
	private NoScrollViewPager viewPager;
	private List<TabPage> pages = new ArrayList<TabPage>();
	private PhoneBlockObserver observer;

	/**
	 * Message 1 carries a page under "view" and its loaded data under "data".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				((TabPage) result.get("view")).updateData(result.get("data"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.title_phone_block);
		setContentLayout(R.layout.activity_phone_block_main);
		super.onCreate(savedInstanceState);
		initViews();

		observer = new PhoneBlockObserver(getBaseContext(), handler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				for (TabPage page : pages) {
					page.loadData();
				}
			}
		};
		getContentResolver().registerContentObserver(
				Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider.phoneBlock/phone_block"),
				true, observer);
	}

	private void initViews() {
		tabBar = (TabBar) findViewById(R.id.activity_phone_block_main_bar);
		addTab(0, R.string.phone_block_black_list_tab, new BlockListPage(handler, this, 1));
		addTab(1, R.string.phone_block_white_list_tab, new BlockListPage(handler, this, 2));
		addTab(2, R.string.phone_block_sms_tab, new BlockSmsPage(handler, this));
		addTab(3, R.string.phone_block_setting_tab, new BlockSettingPage(this));
		tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
			@Override
			public void onTabClick(int id) {
				tabBar.setSelect(id);
				viewPager.setCurrentItem(id);
			}
		});

		viewPager = (NoScrollViewPager) findViewById(R.id.activity_phone_block_main_viewpager);
		viewPager.setNoScroll(true);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = pages.get(position).getView3();
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
	}

	private void addTab(int id, int title, TabPage page) {
		tabBar.addTab(id, getString(title));
		pages.add(page);
	}

	/**
	 * AddContactDialog uses 1 (block list) or 2 (allow list) as the request code; the picker
	 * answers 1000 with the chosen contacts under "data".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1000 != resultCode || null == data) {
			return;
		}
		PrivacyDatabase.PrivacyContact contact = new PrivacyDatabase.PrivacyContact(
				(ArrayList) data.getSerializableExtra("data"));
		if (1 == requestCode) {
			BlockContactManager.getInstance(getBaseContext()).addBlockContact(contact);
		} else if (2 == requestCode) {
			BlockContactManager.getInstance(getBaseContext()).addAllowContact(contact);
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}
}
