/*
 * Shows the app-lock screen as two swipeable pages, one per lock state, kept in step with a tab
 * bar. onCreate sets the title, layout and button listeners, then setupHeader does the rest of the
 * setup. setupHeader checks usage-stats access, registers a screen-off receiver that closes the
 * screen, and starts PhoneSafeService with the app-lock flag. It then builds the two AppLockPage
 * objects keyed 0 and 1 and wires up the tabs and the pager. A tab click moves the pager, and
 * selecting a page highlights its tab and runs that page's execute.
 */
package jp.velberia.kmsplus.appLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TabBar;

public class AppLockActivity extends BaseActivity {
     private ViewPager pager = null;
     private TabBar tabBar = null;
     /**
      * Maps a pager position to the page run when it is selected; keys 0 and 1 must match both the
      * tab ids and the order of views in the adapter.
      */
     private SparseArray<LockAction> pages = new SparseArray<LockAction>();
     private AppLockPage lockedAppsPage;
     private AppLockPage unlockedAppsPage;

    private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
    /**
     * Passed to the usage-stats permission check so that onActivityResult can recognise the return
     * and run setup again.
     */
    private final int requestCode = 10000;

    class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes this screen as soon as the display turns off, so the app list is not left
            // open behind the lock.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                finish();
            }
        }
    }

    /**
     * Sends the running flag to PhoneSafeService as the "run" extra, tagged with action
     * "action_app_lock"; setupHeader always passes true.
     */
    private void setAppLockServiceRunning(boolean run) {
        Intent phoneSafe = new Intent(getApplicationContext(),PhoneSafeService.class);
        Bundle bd = new Bundle();
        bd.putBoolean("run",run);
        bd.putString("action","action_app_lock");
        phoneSafe.putExtras(bd);
        this.startService(phoneSafe);
    }

    private void setupHeader() {
        Log.d("AppLockBilling", "init");
        // The usage-stats check only runs from API 21, and its result comes back through
        // onActivityResult with requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.checkUsageStatsPermission(this, requestCode);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unregistered in onDestroy.
        registerReceiver(screenOffReceiver, intentFilter);

        setAppLockServiceRunning(true);
        // 初期化
        lockedAppsPage = new AppLockPage(this, 1);
        unlockedAppsPage = new AppLockPage(this, 0);

        pages.put(1, lockedAppsPage);
        pages.put(0, unlockedAppsPage);

        // Tabs and pager must be created after the pages exist, because the adapter reads their
        // content views and the listener looks them up in pages.
        initTabBar();

        initPager();

        // The pager starts on index 0 without a selection callback, so the unlocked page is run
        // here directly.
        unlockedAppsPage.execute();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == requestCode) {
            Log.d("AppLockBilling", "call back, and check again");
            // Runs the whole setup again, including receiver registration, the service start and
            // page creation.
            setupHeader();
        }
    }

    // タブ
    private void initTabBar() {
        tabBar = (TabBar) this.findViewById(R.id.app_lock_tab);
        tabBar.addTab(0, getString(R.string.app_lock_nolock));
        tabBar.addTab(1, getString(R.string.app_lock_haslock));

        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // The tab position is used as the pager index directly, which works because the
                // tab ids 0 and 1 equal the view order.
                pager.setCurrentItem(position);
            }
        });
    }

    // ページャー
    @SuppressWarnings({ "deprecation" })
    private void initPager() {
        pager = (ViewPager) this.findViewById(R.id.app_lock_viewpager);
        pager.setAdapter(createPagerAdapter());

        // From API 24 the listener is added; older versions use the deprecated setter, which
        // replaces any existing listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pager.addOnPageChangeListener(pageChangeListener);
        }
        else {
            pager.setOnPageChangeListener(pageChangeListener);
        }
    }

    // ページャーのアダプタ生成
    private PagerAdapter createPagerAdapter() {

        // List order fixes the positions: index 0 is the unlocked page and index 1 the locked
        // page.
        final List<View> views = new ArrayList<View>();
        views.add(unlockedAppsPage.getContentView());
        views.add(lockedAppsPage.getContentView());

        return new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Each page object is the view itself, so an identity check is enough.
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            // Adds the prebuilt view instead of inflating one, so each page keeps its state across
            // swipes.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };
    }

    //　ボタンクリックイベント
    // 戻るボタン
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        // Same destination as the hardware back key in onBackPressed.
        @Override
        public void onClick(View v) {
            // トップへ戻る
            AppUtils.startActivityClearTop(AppLockActivity.this, NewMainActivity.class);
        }
    };

    // 設定ボタン
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Intentの作成
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * super is not called, so back never just finishes this screen; it always opens
     * NewMainActivity.
     */
    @Override
    public void onBackPressed() {
        // トップへ戻る
        AppUtils.startActivityClearTop(this, NewMainActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("AppLockBilling", "onCreate");
        // Title, layout and listeners are set before super.onCreate; setupHeader runs after it
        // because its view lookups need the layout.
        setTitleRes(R.string.app_lock_title);
        setContentLayout(R.layout.activity_app_lock);
        setSettingListener(settingsClickListener);
        setBackListener(backClickListener);
        super.onCreate(savedInstanceState);
        setupHeader();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setupHeader.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    // ページャーの変更イベント
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Runs the selected page, for example swiping to position 1 runs lockedAppsPage.
            tabBar.setSelect(position);
            LockAction action = pages.get(position);
            action.execute();
        }
    };

}
