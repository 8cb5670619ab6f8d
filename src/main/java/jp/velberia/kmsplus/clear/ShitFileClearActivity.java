/*
 * Hosts two swipeable pages, app-cache clearing and system junk files, under a two-tab bar.
 * setupHeader creates a CacheClearPagerView and a DeepClearView and puts their root views into a
 * simple PagerAdapter in tab order. It links tab clicks and page changes both ways, so the bar and
 * the pager show the same index. onPause cancels the cache page and stops the junk page's scans.
 */
package jp.velberia.kmsplus.clear;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.TabBar;

public class ShitFileClearActivity extends BaseActivity {

    private TabBar tabBar;
    private ViewPager viewPager;
    private CacheClearPagerView scanController;
    private DeepClearView scanner;
    private final String tag = "ShitFileClearActivity";

    private void setupHeader() {
        tabBar = (TabBar) findViewById(R.id.activity_shit_file_clear_bar);
        // Tab indexes 0 and 1 must match the order pages are added below, because tab clicks and
        // page changes pass the index straight across.
        tabBar.addTab(0, getString(R.string.app_cache_clear));
        tabBar.addTab(1, getString(R.string.sys_shit_file));
        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });

        scanController=new CacheClearPagerView(ShitFileClearActivity.this);
        scanner=new DeepClearView(ShitFileClearActivity.this);
        viewPager = (ViewPager) findViewById(R.id.activity_shit_file_clear_viewpager);
        PageAdapter pageAdapter = new PageAdapter();
        pageAdapter.addPage(scanController.getRootView());
        pageAdapter.addPage(scanner.getRootView());
        viewPager.setAdapter(pageAdapter);
        // From API 24 the listener is added; older systems replace it with
        // setOnPageChangeListener.
        if(Build.VERSION.SDK_INT>=24) {
            viewPager.addOnPageChangeListener(pageListener);
        }else{
            viewPager.setOnPageChangeListener(pageListener);
        }
    }
    ViewPager.OnPageChangeListener pageListener=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
            tabBar.setSelect(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.phone_clear_shit);
        setContentLayout(R.layout.activity_shit_file_clear);
        super.onCreate(savedInstanceState);
        setupHeader();
    }
    /**
     * Serves fixed, prebuilt views by position rather than creating pages on demand.
     */
    class PageAdapter extends PagerAdapter {
        private List<View>pages=new ArrayList<>();

        public void addPage(View view){
            pages.add(view);
        }
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so the identity test matches what
            // instantiateItem returns.
            return (view==object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager vp=(ViewPager)container;
            // Attaches the stored view to the pager and returns that same view as the page's key.
            vp.addView(pages.get(position));
            return pages.get(position);
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Both are null-checked because onPause can run before setup finishes.
        if(scanController!=null) scanController.cancel();
        if (scanner!=null){
            scanner.stopAll();
            Log.d(tag, "onStop scan");
        }
    }
}
