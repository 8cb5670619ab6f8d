package jp.velberia.kmsplus.appManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.TabBar;

/**
 * App manager: user apps, system apps and APK files on storage, one page each. A page scans when
 * first shown; activity results go to every page.
 */
public class AppManagerMainActivity extends BaseActivity {
	private TabBar tabBar;
	private ViewPager viewPager;
	private final List<BasePage> pages = new ArrayList<BasePage>();
	final List<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.title_app_mgr);
		setContentLayout(R.layout.activity_app_manager_main);
		super.onCreate(savedInstanceState);

		AppManagerPage userPage = new AppManagerPage(this, 0);
		AppManagerPage systemPage = new AppManagerPage(this, 1);
		PackageManagerPage packagePage = new PackageManagerPage(this);
		pages.add(userPage);
		pages.add(systemPage);
		pages.add(packagePage);
		views.add(userPage.getRootView());
		views.add(systemPage.getRootView());
		views.add(packagePage.getRootView());

		tabBar = (TabBar) findViewById(R.id.activity_app_manager_main_bar);
		tabBar.addTab(0, getString(R.string.app_mgr_user_apps));
		tabBar.addTab(1, getString(R.string.app_mgr_system_apps));
		tabBar.addTab(2, getString(R.string.app_mgr_apk_files));
		tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
			@Override
			public void onTabClick(int index) {
				viewPager.setCurrentItem(index);
			}
		});

		viewPager = (ViewPager) findViewById(R.id.activity_app_manager_main_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabBar.setSelect(position);
				if (pages.get(position).isIdle()) {
					pages.get(position).startScan();
				}
			}
		});
		userPage.startScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (BasePage page : pages) {
			page.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
