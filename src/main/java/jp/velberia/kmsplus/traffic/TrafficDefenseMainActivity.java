/*
 * Hosts the traffic screen. A mobile page and a Wi-Fi page are each paired with a tab label and
 * shown through a pager that cannot be swiped. Tab clicks move the pager, and page selections move
 * the tab highlight, so the two stay in step. Pause, resume and destroy are passed on to every
 * page in the list. Setup first checks overlay permission, and ten seconds later it starts the
 * traffic monitor unless the activity is destroyed first.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.mguardprooem12.R;

import h2.ActivityTracker;
import h2.AppNavigator;
import h2.BaseActivity;

import h3.MobileTrafficPage;
import h3.TrafficPage;
import h3.WifiTrafficPage;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.FeatureFlags;
import jp.velberia.kmsplus.NoScrollViewPager;
import jp.velberia.kmsplus.TabBar;

public class TrafficDefenseMainActivity extends BaseActivity {
    public String TAG = "TrafficDefenseMainActivity";
    public PageAdapter adapter;
    public TabBar tabBar;
    public NoScrollViewPager viewPager;
    public List<TrafficPage> pages;
    /**
     * Request code that lets onActivityResult recognise the return from the overlay permission
     * request.
     */
    private static final int AM_REQUEST_CODE_DRAW_OVERLAYS = 10000;

    public static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }
    };
    /**
     * Runs the delayed monitor start. onDestroy clears it, so a start that has not happened yet is
     * dropped.
     */
    public Handler h;
    /**
     * Delay before the monitor starts, in milliseconds (10000 = 10 seconds).
     */
    public final int timeoutMillis = 10000;

    public final void initViews() {
        checkOverlayPermission();
        tabBar = (TabBar) findViewById(R.id.activity_phone_block_main_bar);
        pages = new ArrayList<>();

        // In Wi-Fi-only builds only the Wi-Fi page is added, so pages holds one entry and the tab
        // bar is hidden below.
        if (!FeatureFlags.isWifiOnly()) {
            addTab(tabBar, pages, 0, R.string.traffic_2g3g, new MobileTrafficPage(TrafficDefenseMainActivity.this));
        }
        addTab(tabBar, pages, 1, R.string.traffic_wifi, new WifiTrafficPage(TrafficDefenseMainActivity.this));

        if (FeatureFlags.isWifiOnly()) {
            tabBar.setVisibility(View.GONE);
        }
        // The listener reads the viewPager field when a tab is clicked, so it sees the pager
        // assigned a few lines below.
        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(final int index) {
                viewPager.setCurrentItem(index);
            }
        });
        viewPager = (NoScrollViewPager) findViewById(R.id.activity_phone_block_main_viewpager);
        // With swiping turned off, pages change only through tab clicks.
        viewPager.setNoScroll(true);

        adapter = new PageAdapter();
        // The adapter copies the list into its own, and getCount reads that copy.
        adapter.addPages(pages);
        viewPager.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= 24) {
            // API 24+ adds the listener; older versions set it directly
            viewPager.addOnPageChangeListener(pageChangeListener);

        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
        h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppNavigator.startTrafficMonitor(TrafficDefenseMainActivity.this);
            }
        }, timeoutMillis);

    }

    /**
     * Puts the label from string resource r at tab position i and appends the page. The order of
     * calls therefore decides each page's pager index.
     */
    public final void addTab(TabBar tabBar, List<TrafficPage> pages, int i, int r, TrafficPage m) {
        tabBar.addTab(i, getString(r));
        pages.add(m);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Title, layout and the optional settings header action are set before super.onCreate.
        setTitleRes(R.string.title_net_traffic_defense);
        setContentLayout(R.layout.activity_traffic_defense_main);
        if (! FeatureFlags.isWifiOnly()) {
            setHeaderAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), TrafficSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
        super.onCreate(savedInstanceState);
        // initViews runs after super.onCreate, so it is the first point where pages and h are set.
        initViews();
        ActivityTracker.track(getBaseContext(), getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // pages and h are only assigned in initViews.
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).onDestroy();
        }
        h.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).onResume();
        }
    }

    public final void checkOverlayPermission() {
        // If the permission is missing, the request is sent with AM_REQUEST_CODE_DRAW_OVERLAYS so
        // that its result returns to onActivityResult.
        boolean canDrawOverLays = AppNavigator.hasOverlayPermission(getBaseContext());
        if (!canDrawOverLays) {
            Log.d(TAG, "permission denied");
            AppNavigator.requestPermission(this,
                    getResources().getString(R.string.splash_overlay_auth),
                    getPackageName(), AM_REQUEST_CODE_DRAW_OVERLAYS);
        } else {
            Log.d(TAG, "permission granted");
        }
    }

    @TargetApi(23)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user comes back still without overlay permission, the activity finishes. If
        // permission was granted, the repeated check only logs.
        if (AM_REQUEST_CODE_DRAW_OVERLAYS == requestCode) {
            boolean canDrawOverLays = AppNavigator.hasOverlayPermission(this);
            if (!canDrawOverLays) {
                finish();
            } else {
                checkOverlayPermission();
            }
        }
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d(TAG, "onPageScrolled");
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged");
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected");
            // Keeps the highlighted tab matched to the pager position, including after a tab
            // click.
            tabBar.setSelect(position);
        }
    };



    /**
     * Serves each page's view to the pager, using the view itself as the item key.
     */
    public class PageAdapter extends PagerAdapter {

        public List<TrafficPage> pages = new ArrayList<>();

        public void addPages(List<TrafficPage> pages) {
            this.pages.addAll(pages);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "instantiateItem");
            // Views are read from the activity's list while getCount uses the adapter's copy. Both
            // are filled from the same list in initViews, so their indexes match.
            View v = TrafficDefenseMainActivity.this.pages.get(position).getView();
            ((ViewPager) container).addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "destroyItem");
            // Removes whatever view the page's onDestroy returns for this position.
            container.removeView(TrafficDefenseMainActivity.this.pages.get(position).onDestroy());
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view as the item object, so an identity comparison
            // matches the two.
            return view == object;
        }
    }
}
