/*
 * Builds the home screen: a header with an install-day counter and a scan entry, a paged grid of
 * feature shortcuts chosen by build edition and Android version, and several notice dialogs that
 * each appear only under their own conditions. onCreate picks the layout and calls setupHeader,
 * which shows the dialogs, starts the periodic update check and fills the ViewPager through one of
 * the initItemList methods, padItemList and addPageIndicators. Each grid cell is a HashMap held
 * both by itemList and by one page's SimpleAdapter. That sharing lets onResume edit the maps in
 * place, run each cell's ItemUpdater and notify the adapters. onResume also shows the latest exam
 * result and, on some editions, re-verifies the stored serial code on a background thread.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.ListViewBinder;
import jp.velberia.kmsplus.appLock.AppLockPwdActivity;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;
import jp.velberia.kmsplus.block.PhoneBlockMainActivity;
import jp.velberia.kmsplus.burglar.BurglarMainActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.burglar.BurglarSettingActivity;
import jp.velberia.kmsplus.clear.PhoneClearMainActivity;
import jp.velberia.kmsplus.exam.ExamStateStore;
import jp.velberia.kmsplus.exam.PhoneExamMainActivity;
import jp.velberia.kmsplus.privacy.CheckPwdActivity;
import jp.velberia.kmsplus.privacy.PrivacySettings;
import jp.velberia.kmsplus.procesManager.ProcessManageActivity;
import jp.velberia.kmsplus.push.PushDataStore;
import jp.velberia.kmsplus.traffic.TrafficDefenseActivity;

public class NewMainActivity extends BaseActivity {
    /**
     * Holds whichever OEM notice was built last; showOem12Dialog and showV33Dialog both assign it,
     * and their exact versionCode checks (4000301 versus 4000303) let at most one of them show it.
     */
    AlertDialog firstStartDialog;
    /**
     * Kept in a field so the anonymous button listeners can cancel the dialog after the user picks
     * modify or close.
     */
    AlertDialog burglarDialog;

    private Toast toast2;
    /**
     * Time of the last back press that only showed the exit hint; it starts at 0, so the first
     * press is always more than 2000 ms later and never exits.
     */
    private long lastBackPressTime2 = 0;

    // region 滑动ViewPager
    private SquareViewPager viewPager;
    /**
     * Created only in setupViewPager, yet onResume calls notifyDataSetChanged on it, so the
     * edition that skips setupViewPager must leave onResume before that call.
     */
    private ViewListPagerAdapter pagerAdapter;

    /**
     * One dot per grid page, index-aligned with ViewPager positions; addPageIndicators fills it
     * and pageChangeListener restyles it.
     */
    private List<ImageView> pointViews;

    /**
     * No-op hook that onResume calls on every grid cell before the adapters are notified;
     * subclasses rewrite fields of the cell map. Being an inner class, it needs an enclosing
     * NewMainActivity instance to construct.
     */
    class ItemUpdater {
        public void update(HashMap<String, Object> item) {
        }
    }

    /**
     * Adapter over a fixed list of pre-built page views; pages are only appended, never removed,
     * so each position always maps to the same GridView.
     */
    class ViewListPagerAdapter extends PagerAdapter {
        private List<View> views = new ArrayList();

        public void addPage(View v) {
            views.add(v);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough to match key and view.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page from the pager but keeps it in views, so a later instantiateItem
            // at the same position reattaches the same GridView.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }
    }

    /**
     * All shortcut cells in display order, blank padding cells included; each map is also in one
     * page's adapter data, so edits here appear after notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> itemList;
    /**
     * One adapter per page in page order, kept so onResume can notify each after updating the
     * cells.
     */
    private List<SimpleAdapter> itemAdapters;

    /**
     * Handles the usage-policy overlay. Agreeing writes false under the agree key in the DataSave
     * preferences, which showPolicy reads with a default of true, so the overlay is not inflated
     * on later launches. Disagreeing closes the activity. The overlay background also routes here
     * but matches no case, so taps on it have no effect.
     */
    View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.agree_policy: {
                    // policyView stays null until showPolicy has inflated the stub.
                    if (policyView != null) {
                        SharedPreferences preferences = getSharedPreferences(
                                "DataSave", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("agree", false);
                        editor.apply();
                        policyView.setVisibility(View.GONE);
                    }
                    break;
                }
                case R.id.disagree_policy: {
                    finish();
                    break;
                }
            }
        }
    };

    
    private NewMainActivity instance;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // Marks only the dot at the selected position; selecting page 1 of 3 sets dot 1 to
        // selected and dots 0 and 2 to normal.
        @Override
        public void onPageSelected(int arg0) {
            // 设置POINT图片
            for (int i = 0; i < pointViews.size(); i++) {
                if (i == arg0) {
                    (pointViews.get(i)).setBackgroundResource(R.drawable.page_point_selected);
                } else {
                    (pointViews.get(i)).setBackgroundResource(R.drawable.page_point_normal);
                }
            }
        }
    };

    /**
     * Launches the Intent stored under intent in the tapped cell's map; padding cells store null
     * there, so tapping them does nothing.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // SimpleAdapter returns the row's data map as the item, so this cast yields the same
            // map that addItem built.
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            Intent intent = (Intent) item.get("intent");
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Appends one cell map. ItemImage and ItemText feed the SimpleAdapter bindings in
     * setupViewPager, intent is read by ItemClickListener, and ItemUpdate is read by onResume. The
     * second parameter carries the label string itself, not a resource id; padItemList passes
     * image 0, empty text and a null intent.
     */
    private void addItem(int imageResId, String textResId, final Intent intent, ItemUpdater updater) {
        HashMap<String, Object> map = new HashMap();
        map = new HashMap<String, Object>();
        map.put("ItemImage", Integer.valueOf(imageResId));
        map.put("ItemText", textResId);
        map.put("intent", intent);
        map.put("ItemUpdate", updater);
        itemList.add(map);
    }

    /**
     * Shows or hides the trial banner. It stays hidden when isShow is false or on 100-series and
     * non-215 200-series editions. Otherwise tapping it opens OnlineAuthActivity, and it shows the
     * remaining trial days.
     */
    private void updateTryDayTip(boolean isShow) {
        if (!isShow || EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215()) {
            findViewById(R.id.try_day_tip).setVisibility(View.GONE);
        } else {
            View tipView = findViewById(R.id.try_day_tip);
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context ctx = getBaseContext();
                    Intent intent = new Intent(ctx, OnlineAuthActivity.class);
                    startActivity(intent);
                }
            });

            TextView textView = (TextView) findViewById(R.id.try_day_tip_text);
            PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());
            int installDays = preferenceStore.getTrialDayCount();
            
            // The day count includes the current day: with a trial length of 14 and a day count of
            // 14 the banner shows 1. Any count above the trial length shows 0 rather than a
            // negative number.
            if (installDays <= PreferenceStore.getTrialDays()) {
                textView.setText(String.format(getString(R.string.try_day_left), PreferenceStore.getTrialDays() - installDays + 1));                
            } else {
                textView.setText(String.format(getString(R.string.try_day_left), 0));
            }
        }
    }

    /**
     * One-time header setup run from onCreate. The dialogs come first, then the update check and
     * header views, then either the shortcut pager or a single scan button, and last the
     * background service start.
     */
    private void setupHeader() {
        //oem12 跳转链接设置
        setupOem12JumpUrl();
        //Oem12_V31首次启动对话框显示
        showOem12Dialog();
        //Oem12_V33更新对话框显示
        showV33Dialog();
        showBurglarPwdDialog();
        if (!EditionConfig.isEdition108()) {
            // V37安卓版本更新提示
            showV37Dialog();
        }
        scheduleAuthReminder();

        setupPhoneCheckView();

        if (!EditionConfig.isEdition108()) {
            // setupViewPager is the only place itemList, itemAdapters and pagerAdapter are
            // created; edition 108 skips it and gets a single button that opens the anti-scan
            // screen.
            setupViewPager();
        } else {
            ((ImageButton) findViewById(R.id.tone_scan)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewMainActivity.this, AntiScanMainActivity.class);
                    startActivity(intent);
                }
            });
        }

        //启动PhoneSafeService
        Intent i = new Intent(getBaseContext(), PhoneSafeService.class);
        // Runs on every onCreate; calling startService on a service that is already running only
        // delivers another start request to it.
        startService(i);
    }

    // 以下是处理使用协议事宜的地方
    private View policyView;

    /**
     * Inflates the policy overlay from its ViewStub while the stored agree flag is still at its
     * default of true. Only called for edition 310.
     */
    private void showPolicy() {
        SharedPreferences preferences = getSharedPreferences("DataSave",
                MODE_PRIVATE);
        boolean isAgree = preferences.getBoolean("agree", true);
        if (isAgree) {
            ViewStub stub = (ViewStub) findViewById(R.id.policy);
            // policyView keeps the inflated overlay so the agree handler can hide it later.
            policyView = stub.inflate();

            TextView textAgree = (TextView) policyView.findViewById(R.id.agree_policy);
            TextView textDisagree = (TextView) policyView.findViewById(R.id.disagree_policy);
            TextView textPersonalPolicy = (TextView) policyView.findViewById(R.id.text_personal_policy);
            TextView textKingsoftPolicy = (TextView) policyView.findViewById(R.id.text_kingsoft_policy);
            RelativeLayout relativeLayout = (RelativeLayout) policyView.findViewById(R.id.policy);
            relativeLayout.setOnClickListener(policyClickListener);

            textAgree.setOnClickListener(policyClickListener);
            textDisagree.setOnClickListener(policyClickListener);
            // LinkMovementMethod makes the links inside the two policy texts respond to taps.
            textPersonalPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            textKingsoftPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Builds one 15x15 pixel dot per page, each inside a wrapper with 4 pixels of horizontal
     * padding, and marks dot 0 selected to match the pager's first page. It replaces pointViews,
     * so it must run before pageChangeListener can fire.
     */
    private void addPageIndicators(int pageCount) {
        pointViews = new ArrayList<ImageView>();
        ViewGroup main = (ViewGroup) findViewById(R.id.main_points);
        for (int i = 0; i < pageCount; i++) {
            ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout ll = new LinearLayout(this);
            ll.setLayoutParams(mParams);
            ll.setPadding(4, 0, 4, 0);

            mParams = new ViewGroup.LayoutParams(15, 15);
            ImageView image = new ImageView(this);
            image.setLayoutParams(mParams);
            pointViews.add(image);

            if (i == 0) {
                pointViews.get(i).setBackgroundResource(R.drawable.page_point_selected);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.page_point_normal);
            }

            ll.addView(image);
            main.addView(ll);
        }
    }

    /**
     * Shows the burglar unlock password once. The edition must be listed, the burglar feature
     * enabled, the unlock-dialog preference set and no unlock password stored yet. It then
     * generates a 6-digit password, saves it and shows it with options to change it or close.
     */
    private void showBurglarPwdDialog() {
        // Allowed editions: 200 to 222 without 216, then 300, 310, 320 and 321, then 100 to 105
        // without 104, which is 31 values in all.
        List<Integer> availableVersions = new ArrayList<>();
        for (int i = 200; i <= 222; i++) { // 200-222，除216
            if (i == 216) {
                continue;
            }

            availableVersions.add(i);
        }

        for (int i = 300; i <= 320; i += 10) { // 300, 310, 320, 321
            availableVersions.add(i);
            if (i == 320) {
                availableVersions.add(i + 1);
            }
        }

        for (int i = 100; i <= 105; i++) { // 100-105，除104
            if (i == 104) {
                continue;
            }

            availableVersions.add(i);
        }

        // indexOf returns -1 for an edition outside the list, and no dialog is shown. The password
        // is saved before the dialog appears, so once it is stored the non-empty check stops later
        // launches from generating another one.
        if (availableVersions.indexOf(EditionConfig.edition) == -1
                || !BurglarPrefs.isEnabled(this)
                || !PreferenceStore.getInstance(this).isShowUnlockDlg()
                || !TextUtils.isEmpty(BurglarPrefs.getUnlockPassword(this))) {
            return;
        }

        String pwd = AppUtils.randomDigits(6);
        BurglarPrefs.setUnlockPassword(this, pwd);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.show_oem12_start_dialog, null);
        burglarDialog = new AlertDialog.Builder(NewMainActivity.this).create();
        // Taps outside the dialog do not close it; the user has to choose one of its two buttons.
        burglarDialog.setCanceledOnTouchOutside(false);
        TextView content = (TextView) dialogLayout.findViewById(R.id.push_notify_dialog_content);
        content.setText(String.format(getString(R.string.burglar_unlock_dlg_content), pwd));
        Button NegativeButton = (Button) dialogLayout.findViewById(R.id.push_notify_dialog_negative_button);
        NegativeButton.setText(getString(R.string.modify));
        NegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewMainActivity.this, BurglarSettingActivity.class));
                // Opens the burglar settings screen before closing the dialog; the generated
                // password is already saved either way.
                burglarDialog.cancel();
            }
        });

        Button PositiveButton = (Button) dialogLayout.findViewById(R.id.push_notify_dialog_positive_button);
        PositiveButton.setText(getString(R.string.cancer));
        PositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                burglarDialog.cancel();
            }
        });

        burglarDialog.show();
        // setContentView comes after show() so the AlertDialog's own layout, installed when the
        // dialog is first shown, does not replace the custom one.
        burglarDialog.setContentView(dialogLayout);
    }

    //oem12 初始启动弹出窗口
    private void showOem12Dialog() {
        //版本信息获取
        PackageManager pm = getPackageManager();
        // info stays null if the package lookup fails, and the null check below then skips the
        // dialog.
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PreferenceStore store = PreferenceStore.getInstance(this);
        // Shown only on edition 104, while the V31 first-start flag is set and the installed
        // versionCode is exactly 4000301. The same title, text and link are also saved through
        // PushDataStore before the dialog appears.
        if (EditionConfig.isEdition104() && store.isOem12V31FirstStart() && (info != null) && info.versionCode == 4000301) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(R.layout.show_oem12_start_dialog, null);
            firstStartDialog = new AlertDialog.Builder(NewMainActivity.this).create();
            firstStartDialog.setCanceledOnTouchOutside(false);
            Button NegativeButton = (Button) dialogLayout.findViewById(R.id.push_notify_dialog_negative_button);
            NegativeButton.setText(getString(R.string.dialog_close_button));
            NegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstStartDialog.cancel();
                }
            });
            Button PositiveButton = (Button) dialogLayout.findViewById(R.id.push_notify_dialog_positive_button);
            PositiveButton.setText(getString(R.string.dialog_open_button));
            PositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://info.vendor.example/support/2014/11/4031.html");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    firstStartDialog.cancel();
                }
            });
            PushDataStore.saveMessage(getApplicationContext(),
                    2,
                    getString(R.string.app_name),
                    getString(R.string.oem12_first_start_content),
                    "http://info.vendor.example/support/2014/11/4031.html");

            firstStartDialog.show();
            // As in showBurglarPwdDialog, the custom layout is set after show().
            firstStartDialog.setContentView(dialogLayout);
        }
    }

    //oem12 第一次更新启动，弹出窗口
    private void showV33Dialog() {
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PreferenceStore store = PreferenceStore.getInstance(this);
        // Same structure as showOem12Dialog, but keyed on the V33 first-start flag and a
        // versionCode of exactly 4000303, with its own text and link.
        if (EditionConfig.isEdition104() && store.isOem12V33FirstStart() && (info != null) && info.versionCode == 4000303) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(R.layout.show_oem12_start_dialog, null);
            firstStartDialog = new AlertDialog.Builder(NewMainActivity.this).create();
            firstStartDialog.setCanceledOnTouchOutside(false);
            TextView content = (TextView) dialogLayout.findViewById(R.id.push_notify_dialog_content);
            content.setText(R.string.oem12_v33_first_start_content);
            Button NegativeButton = (Button) dialogLayout.findViewById(R.id.push_notify_dialog_negative_button);
            NegativeButton.setText(getString(R.string.dialog_close_button));
            NegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstStartDialog.cancel();
                }
            });
            Button PositiveButton = (Button) dialogLayout.findViewById(R.id.push_notify_dialog_positive_button);
            PositiveButton.setText(getString(R.string.dialog_open_button));
            PositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://info.vendor.example/support/2015/02/post-2.html");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    firstStartDialog.cancel();
                }
            });
            PushDataStore.saveMessage(getApplicationContext(),
                    2,
                    getString(R.string.app_name),
                    getString(R.string.oem12_v33_first_start_content),
                    "http://info.vendor.example/support/2015/02/post-2.html");

            firstStartDialog.show();
            firstStartDialog.setContentView(dialogLayout);
        }
    }

    //oem12 跳转到指定链接页设置
    private void setupOem12JumpUrl() {
        // Only edition 104 wires the jump link; on other editions the view gets no click listener
        // from here.
        boolean isOem12 = EditionConfig.isEdition104();
        if (isOem12) {
            TextView viewjump = (TextView) findViewById(R.id.oem12_jump_url);
            viewjump.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://www.shop.example/shop/default.aspx?bannerid=ml22_KnYwZ0OI&excid=CPCyahodk_1306&exmid=CPC&exsid=yaho");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            });
        }
    }

    //V37 首次启动提示
    private void showV37Dialog() {
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PreferenceStore store = PreferenceStore.getInstance(this);
        // Requires the V37 first-start flag, an SDK level above 21 and a versionCode of at least
        // 4000307. Below SDK 24 the content is dlg_v37_tip; the final else supplies
        // dlg_v37_tip_24.
        if (store.isFirstStartV37() && (Build.VERSION.SDK_INT > 21)
                && (info != null) && info.versionCode >= 4000307) {
            final StartDialog dialog = new StartDialog(this);
            dialog.setTitle(getString(R.string.app_name));
            if (Build.VERSION.SDK_INT < 24) {
                dialog.setContent(getString(R.string.dlg_v37_tip, getString(R.string.app_name), getString(R.string.app_name)));
            } else if (Build.VERSION.SDK_INT < 24
                    && Build.VERSION.SDK_INT >= 26) {
                if (Build.VERSION.SDK_INT >= 26) {
                    dialog.setContent(getString(R.string.dlg_v37_tip_26, getString(R.string.app_name), getString(R.string.app_name)));
                }
            } else {
                dialog.setContent(getString(R.string.dlg_v37_tip_24, getString(R.string.app_name), getString(R.string.app_name)));
            }
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Only the positive button stays visible, and it just dismisses the dialog.
            dialog.setNegativeVisible(false);
            dialog.show();
        }
    }

    /**
     * Runs an AppUpdater check with its UI suppressed. It applies only to 100-series, non-215
     * 200-series, 215 and 321 editions with the auto-update preference on, and runs at most once
     * per two days.
     */
    private void scheduleAuthReminder() {
        if (EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215() || EditionConfig.isEdition215() || EditionConfig.isEdition321()) {
        } else {
            return;
        }

        PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
        if (!store.isAutoUpdateApp()) {
            return;
        }

        long saveTime = PreferenceStore.getInstance(this).getSaveUpdateTime();
        long nowTime = System.currentTimeMillis();
        // 时间被回退
        if (saveTime > nowTime) {
            // If the clock moved backwards, the stored time is pulled back to the current time.
            PreferenceStore.getInstance(this).setSaveUpdateTime(nowTime);
        }

        // A stored time of 0 means no check has run yet. Two days is 2 x 86,400,000 = 172,800,000
        // ms: a check saved 47 hours ago waits, while one saved 48 hours ago runs and stamps the
        // current time first.
        if (saveTime == 0 || (nowTime - saveTime) >= 2 * AlarmManager.INTERVAL_DAY) {
            PreferenceStore.getInstance(this).setSaveUpdateTime(nowTime);
            AppUpdater updater = new AppUpdater(getBaseContext());
            updater.suppressUi();
            updater.checkForUpdate(this);
        }
    }

    @SuppressLint("NewApi")
    private void setupPhoneCheckView() {
        ImageView phoneCheckLogo = (ImageView) findViewById(R.id.main_phone_check);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.ll_main_top);
        phoneCheckLogo.setBackgroundResource(R.drawable.circle);
        topLayout.setBackgroundResource(R.drawable.page_header_system_optimize_bkg);

        TextView phoneCheckDesc = (TextView) findViewById(R.id.main_phone_check_desc);
        if (EditionConfig.isEdition104()) {
            phoneCheckDesc.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
        int days = store.getInstallDayCount();
        phoneCheckDesc.setText(String.format(getString(R.string.phone_safe_install_day), days));
        Button phoneCheckButton = (Button) findViewById(R.id.main_phone_check_button);
        phoneCheckButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this, PhoneExamMainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the shortcut pager. It picks the cell list for the edition, splits it into pages of
     * columns x 2 cells, and gives each page its own GridView and SimpleAdapter in the order the
     * pager shows them.
     */
    private void setupViewPager() {
        pagerAdapter = new ViewListPagerAdapter();
        viewPager = (SquareViewPager) findViewById(R.id.main_viewpager);
        viewPager.setAdapter(pagerAdapter);
        if (Build.VERSION.SDK_INT >= 24) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }

        // The primary edition gets the default list, edition 216 the OEM13 list, and every other
        // non-primary edition the OEM list.
        if (!EditionConfig.isPrimaryEdition()) {
            if (EditionConfig.isEdition108()) {
                initItemListScan();
            } else if (EditionConfig.isEdition216()) {
                Log.d("NewMainActivity", "OEM13");
                initItemListOem13();
            } else {
                Log.d("NewMainActivity", "non-OEM13");
                initItemListOem();
            }
        } else {
            Log.d("NewMainActivity", "GP");
            initItemListDefault();
        }

        // Each page is numColumn columns by 2 rows. With 2 columns a page holds 4 cells, so 8
        // cells make 2 pages and 12 make 3; with 1 column, on small screens, 12 cells make 6
        // pages. The pager's aspect ratio receives the same column and row counts.
        int numColumn = getColumnCount();
        int numItemInPage = numColumn * 2;
        int pages = (int) Math.ceil(itemList.size() / (double) numItemInPage);
        addPageIndicators(pages);
        viewPager.setAspectRatio(numColumn, 2);

        for (int i = 0; i < pages; i++) {
            // pageItems references the same maps as itemList, so changes onResume makes to a map
            // reach this page's adapter.
            List<HashMap<String, Object>> pageItems = new ArrayList<>();
            for (int j = 0; j < numItemInPage; j++) {
                int index = i * numItemInPage + j;
                if (index >= itemList.size()) {
                    break;
                }

                pageItems.add(itemList.get(index));
            }

            if (pageItems.isEmpty()) {
                return;
            }

            LayoutInflater inflater = this.getLayoutInflater();
            GridView g = (GridView) inflater.inflate(R.layout.layout_gridview_new, null);
            // Maps ItemImage to R.id.ItemImage and ItemText to R.id.TextView01 in each
            // grid_item_new cell, with ListViewBinder set as the view binder.
            SimpleAdapter adapter = new SimpleAdapter(this, pageItems, R.layout.grid_item_new,
                    new String[]{"ItemImage", "ItemText"},
                    new int[]{R.id.ItemImage, R.id.TextView01});
            adapter.setViewBinder(new ListViewBinder());
            g.setAdapter(adapter);
            g.setOnItemClickListener(new ItemClickListener());

            itemAdapters.add(adapter);

            pagerAdapter.addPage(g);
        }
    }

    /**
     * Cell list for non-primary editions other than 216. For example, on SDK 28, with an edition
     * other than 231 where isEdition103 and isEdition107 are false, it yields anti-scan, traffic,
     * burglar, permissions, app lock, app manager, privacy space and cleaner. That is 8 cells, a
     * multiple of 4, so no padding is added.
     */
    private void initItemListOem() {
        Log.d("NewMainActivity", String.format("initItemListForOEM. Current version is %s", EditionConfig.edition));
        // 新页面動作
        itemList = new ArrayList<HashMap<String, Object>>();
        itemAdapters = new ArrayList<SimpleAdapter>();

        // 首頁下顯示應用程序快捷方式
        //首先在首页显示「扫描反垃圾模式」图标
        Intent intent = new Intent(this, AntiScanMainActivity.class);
        addItem(R.drawable.short_cut_anti_scan, this.getString(R.string.anti_scan), intent, new ItemUpdater());

        Intent intent10 = new Intent(this, TrafficDefenseActivity.class);
        addItem(R.drawable.short_cut_flow_traffic,
                this.getString(R.string.title_net_traffic_defense), intent10, new ItemUpdater());

        Intent intent14 = new Intent(this, BurglarMainActivity.class);
        addItem(R.drawable.short_cut_privacy_protection, this.getString(R.string.title_burglar),
                intent14, new ItemUpdater());

        // Edition 231 omits the permission manager and app lock cells.
        if (EditionConfig.edition != 231) {
            Intent intent4 = new Intent(this, PermissionActivityX.class);
            addItem(R.drawable.permission,
                    this.getString(R.string.app_mgr_permission_mgr), intent4, new ItemUpdater());

            Intent intent5 = new Intent(this, AppLockPwdActivity.class);
            addItem(R.drawable.app_lock, this.getString(R.string.app_lock_title),
                    intent5, new ItemUpdater());
        }

        Intent intent6 = new Intent(this, AppManagerMainActivity.class);
        addItem(R.drawable.shield_pkg_group_icon, this.getString(R.string.title_app_mgr),
                intent6, new ItemUpdater());

        // API 27以上不显示拦截电话；API 23以上的103/107机型也不显示
        if (Build.VERSION.SDK_INT < 27
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                	|| (!EditionConfig.isEdition103() && !EditionConfig.isEdition107()))) {
            Intent intent2 = new Intent(this, PhoneBlockMainActivity.class);
            addItem(R.drawable.short_cut_block_call,
                    this.getString(R.string.title_phone_block), intent2, new ItemUpdater());
        }

        // 103/107机型不显示隐私保护空间
        if (!EditionConfig.isEdition103() && !EditionConfig.isEdition107()) {
            // The privacy cell label is the user-set privacy_space_show_name when present, else
            // the default title; PrivacyNameUpdater re-reads it on every onResume.
            PrivacySettings settings = new PrivacySettings(this);
            String privacyShowName = settings.
                    getStringSetting("privacy_space_show_name", null);
            if (privacyShowName == null) {
                privacyShowName = this.getString(R.string.title_secret_protect);
            }

            Intent intent3 = new Intent(this, CheckPwdActivity.class);
            intent3.putExtra("show_type", 0);
            addItem(R.drawable.shield_icon, privacyShowName, intent3,
                    new PrivacyNameUpdater(this));
        }

        Intent intent8 = new Intent(this, PhoneClearMainActivity.class);
        addItem(R.drawable.main_clean_icon_pressed,
                this.getString(R.string.title_phone_clear), intent8, new ItemUpdater());

        if (Build.VERSION.SDK_INT < 24) {
            Intent intent9 = new Intent(this, ProcessManageActivity.class);
            //系统版本小于7.0时显示进程管理
            addItem(R.drawable.short_cut_program_manager,
                    this.getString(R.string.title_process_mgr), intent9, new ItemUpdater());
        }

        // 格子不夠四個，就補空格子
        padItemList();
    }

    /**
     * Builds a one-cell list with only the anti-scan shortcut and adds no padding.
     */
    private void initItemListScan() {
        itemList = new ArrayList<HashMap<String, Object>>();
        itemAdapters = new ArrayList<SimpleAdapter>();

        Intent intent = new Intent(this, AntiScanMainActivity.class);
        addItem(R.drawable.scan_icon, this.getString(R.string.anti_scan), intent, new ItemUpdater());
    }

    /**
     * Fixed order for edition 216: anti-scan, app lock, burglar, call block below SDK 27, privacy
     * space, permissions, app manager, traffic, and process manager below SDK 24. On SDK 28 that
     * is 7 cells, padded to 8.
     */
    private void initItemListOem13() {
        Log.d("NewMainActivity", "initItemListForOEM13");
        // 新页面動作
        itemList = new ArrayList<HashMap<String, Object>>();
        itemAdapters = new ArrayList<SimpleAdapter>();

        //1. 扫描反垃圾
        Intent intent = new Intent(this, AntiScanMainActivity.class);
        addItem(R.drawable.short_cut_anti_scan, this.getString(R.string.anti_scan), intent, new ItemUpdater());

        //2. 应用加锁
        Intent intent5 = new Intent(this, AppLockPwdActivity.class);
        addItem(R.drawable.app_lock, this.getString(R.string.app_lock_title), intent5, new ItemUpdater());

        //3.隐私保护
        Intent intent14 = new Intent(this, BurglarMainActivity.class);
        addItem(R.drawable.short_cut_privacy_protection, this.getString(R.string.title_burglar),
                intent14, new ItemUpdater());

        //4.拦截电话图标
        if (Build.VERSION.SDK_INT < 27) {
            Intent intent2 = new Intent(this, PhoneBlockMainActivity.class);
            addItem(R.drawable.short_cut_block_call,
                    this.getString(R.string.title_phone_block), intent2, new ItemUpdater());
        }

        //5.私密通
        PrivacySettings settings = new PrivacySettings(this);
        String privacyShowName = settings.
                getStringSetting("privacy_space_show_name", null);
        if (privacyShowName == null) {
            privacyShowName = this.getString(R.string.title_secret_protect);
        }

        Intent intent3 = new Intent(this, CheckPwdActivity.class);
        intent3.putExtra("show_type", 0);
        addItem(R.drawable.shield_icon, privacyShowName, intent3,
                new PrivacyNameUpdaterAlt(this));

        //6. 应用权限管理
        Intent intent4 = new Intent(this, PermissionActivityX.class);
        addItem(R.drawable.permission, this.getString(R.string.app_mgr_permission_mgr),
                intent4, new ItemUpdater());

        //7. 应用管理
        Intent intent6 = new Intent(this, AppManagerMainActivity.class);
        addItem(R.drawable.shield_pkg_group_icon,
                this.getString(R.string.title_app_mgr), intent6, new ItemUpdater());

        //8. 流量管理
        Intent intent10 = new Intent(this, TrafficDefenseActivity.class);
        addItem(R.drawable.short_cut_flow_traffic,
                this.getString(R.string.title_net_traffic_defense), intent10, new ItemUpdater());

        //9. 进程管理
        if (Build.VERSION.SDK_INT < 24) {
            Intent intent9 = new Intent(this, ProcessManageActivity.class);
            addItem(R.drawable.short_cut_program_manager,
                    this.getString(R.string.title_process_mgr), intent9, new ItemUpdater());
        }

        // 格子不夠四個，就補空格子
        padItemList();
    }

    /**
     * Primary-edition list. Edition 300 starts the permission and app lock cells with off icons
     * unless the matching upgrade flag is set, and onResume switches them by label once it is. On
     * SDK 25 the list is anti-scan, burglar, call block, privacy, app manager, traffic,
     * permissions, app lock and cleaner, 9 cells padded to 12.
     */
    private void initItemListDefault() {
        Log.d("NewMainActivity", "initItemList");

        // 新页面動作
        itemList = new ArrayList<HashMap<String, Object>>();
        itemAdapters = new ArrayList<SimpleAdapter>();

        //1. 扫描反垃圾
        Intent intent = new Intent(this, AntiScanMainActivity.class);
        addItem(R.drawable.short_cut_anti_scan, this.getString(R.string.anti_scan), intent, new ItemUpdater());

        //2.隐私保护
        Intent intent14 = new Intent(this, BurglarMainActivity.class);
        addItem(R.drawable.short_cut_privacy_protection, this.getString(R.string.title_burglar),
                intent14, new ItemUpdater());

        //3.拦截电话
        if (Build.VERSION.SDK_INT < 27) {
            Intent intent2 = new Intent(this, PhoneBlockMainActivity.class);
            addItem(R.drawable.short_cut_block_call,
                    this.getString(R.string.title_phone_block), intent2, new ItemUpdater());
        }

        //4.私密通
        PrivacySettings settings = new PrivacySettings(this);
        String privacyShowName = settings.
                getStringSetting("privacy_space_show_name", null);
        if (privacyShowName == null) {
            privacyShowName = this.getString(R.string.title_secret_protect);
        }
        Intent intent3 = new Intent(this, CheckPwdActivity.class);
        intent3.putExtra("show_type", 0);
        addItem(R.drawable.shield_icon, privacyShowName, intent3,
                new PrivacyNameUpdaterDefault(this));

        //5. 应用管理
        Intent intent6 = new Intent(this, AppManagerMainActivity.class);
        addItem(R.drawable.shield_pkg_group_icon, this.getString(R.string.title_app_mgr),
                intent6, new ItemUpdater());

        //6. 流量管理
        Intent intent10 = new Intent(this, TrafficDefenseActivity.class);
        addItem(R.drawable.short_cut_flow_traffic,
                this.getString(R.string.title_net_traffic_defense), intent10, new ItemUpdater());


        //7. 应用权限管理
        if (EditionConfig.edition == 300) {
            Intent intent4 = new Intent(this, PermissionActivityX.class);
            int permissionRes = R.drawable.permission_off;
            if (PreferenceStore.getInstance(this).getUpgradePrivacy(false)) {
                permissionRes = R.drawable.permission;
            }
            addItem(permissionRes, this.getString(R.string.app_mgr_permission_mgr), intent4, new ItemUpdater());


            //8. 应用加锁
            int applock_res = R.drawable.app_lock_off;
            Intent intent5 = new Intent(this, AppLockPwdActivity.class);
            if (PreferenceStore.getInstance(this).getUpgradeApplock(false)) {
                applock_res = R.drawable.app_lock;
            }
            addItem(applock_res, this.getString(R.string.app_lock_title), intent5, new ItemUpdater());

            //9. 垃圾清理
            Intent intent8 = new Intent(this, PhoneClearMainActivity.class);
            addItem(R.drawable.main_clean_icon_pressed,
                    this.getString(R.string.title_phone_clear), intent8, new ItemUpdater());

            //10. 进程管理
            if (Build.VERSION.SDK_INT < 24) {
                Intent intent9 = new Intent(this, ProcessManageActivity.class);
                addItem(R.drawable.short_cut_program_manager,
                        this.getString(R.string.title_process_mgr), intent9, new ItemUpdater());
            }
        } else {
            Intent intent4 = new Intent(this, PermissionActivityX.class);
            addItem(R.drawable.permission, this.getString(R.string.app_mgr_permission_mgr), intent4, new ItemUpdater());

            Intent intent5 = new Intent(this, AppLockPwdActivity.class);
            addItem(R.drawable.app_lock, this.getString(R.string.app_lock_title), intent5, new ItemUpdater());

            Intent intent8 = new Intent(this, PhoneClearMainActivity.class);
            addItem(R.drawable.main_clean_icon_pressed,
                    this.getString(R.string.title_phone_clear), intent8, new ItemUpdater());

            if (Build.VERSION.SDK_INT < 24) {
                Intent intent9 = new Intent(this, ProcessManageActivity.class);
                addItem(R.drawable.short_cut_program_manager,
                        this.getString(R.string.title_process_mgr), intent9, new ItemUpdater());
            }
        }

        // 格子不夠四個，就補空格子
        padItemList();
    }

    /**
     * Pads with blank cells up to the next multiple of 4 so the last page's grid is full. For 9
     * cells, mod is 1 and 3 cells are added. For 8 cells, diff is 4 and fails the < 4 test, so
     * nothing is added. A null or empty list is left as it is.
     */
    private void padItemList() {
        try {
            if (itemList != null && itemList.size() > 0) {
                int mod = itemList.size() % 4;
                int diff = 4 - mod;
                if (diff < 4) {
                    for (int i = 0; i < diff; i++) {
                        addItem(0, "", null, new ItemUpdater());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Columns per page: 1 on small screens and 2 otherwise; setupViewPager fixes the rows at 2.
     */
    private int getColumnCount() {
        return AntiUtils.isSmallScreen(this) ? 1 : 2;
    }

    /**
     * Exiting takes two presses within 2000 ms. A press after a longer gap only shows the
     * retry_exit hint and records its time; a second press inside the window falls through to the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        if (toast2 != null) {
            toast2.cancel();
        }

        long now = System.currentTimeMillis();
        if ((now - lastBackPressTime2) > 2000) {
            Toast.makeText(getApplicationContext(),
                    R.string.retry_exit, Toast.LENGTH_SHORT).show();
            lastBackPressTime2 = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Chooses the layout first: the small-screen layout wins over the edition 108 tone layout, and
     * the standard layout is used otherwise. Layout, title, icon and the settings listener are
     * handed to BaseActivity before super.onCreate, and everything that looks up views runs after
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBackIconRes(R.drawable.main_icon);
        setTitleRes(R.string.app_name);

        int layout = R.layout.activity_main_new;
        if (AntiUtils.isSmallScreen(this)) {
            layout = R.layout.activity_main_new_small;
        } else if (EditionConfig.isEdition108()) {
            layout = R.layout.activity_main_new_tone;
        }
        setContentLayout(layout);

        setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this, PhoneSafeSetActivity.class);
                startActivity(intent);
            }
        });

        super.onCreate(savedInstanceState);
        Log.d("NewMainActivity", "onCreate");
        if (EditionConfig.isEdition310()) {
            showPolicy();
        }

        setupHeader();
        instance = this;

        // On edition 108 the header title is made fully transparent; it is still laid out and
        // keeps its space.
        if (EditionConfig.isEdition108()) {
            ((TextView) findViewById(R.id.layout_header_title)).setAlpha(0.0f);
        }
    }

    /**
     * Runs on every return to the screen: it refreshes the exam result, the grid cells and the
     * trial banner, then may start an online serial check whose result comes back through a
     * Handler.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Edition 108 has no shortcut grid, so this branch only runs the serial check and returns
        // before any itemList access.
        if (EditionConfig.isEdition108()) {
            Log.d("NewMainActivity", "check tone auth");
            updateTryDayTip(false);

            // Only main, 100-series and non-215 200-series editions, and never 215, go on to
            // verification; the rest keep the banner hidden.
            if ((EditionConfig.isMainEdition() || EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215()) && !EditionConfig.isEdition215()) {
            } else {
                updateTryDayTip(false);
                return;
            }

            PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());

            String code = preferenceStore.getAuthCode();
            // Re-verification runs only when a serial code is stored and either the online auth
            // has expired or the saved state is false. Otherwise the banner is shown exactly when
            // the saved state is false.
            if (!TextUtils.isEmpty(code) && (preferenceStore.isOnlineAuthExpired() || !preferenceStore.isAuthCodeState())) {
            } else {
                updateTryDayTip(!PreferenceStore.getInstance(getBaseContext()).isAuthCodeState());
                return;
            }

            updateTryDayTip(false);
            // Created here on the main thread, so handleMessage runs there. Messages 1 and 3 hide
            // the banner; message 2 shows a failure toast, opens OnlineAuthActivity and closes
            // this screen.
            final Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        updateTryDayTip(false);
                    }

                    if (msg.what == 2) {
                        showToast("シリアルの認証に失敗しました。");
                        Intent intent1 = new Intent(getBaseContext(), OnlineAuthActivity.class);
                        startActivity(intent1);
                        finish();
                    }

                    if (msg.what == 3) {
                        updateTryDayTip(false);
                    }
                }
            };

            new Thread() {
                @Override
                public void run() {
                    PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());

                    // authorize runs off the main thread. A result of 1 is success, 2 to 8 are
                    // rejections that clear the stored code and state, and any other value is
                    // treated as a lost connection that keeps the code.
                    int result = AuthHelper.authorize(getBaseContext(), preferenceStore.getAuthCode());
                    Log.d("NewMainActivity", "online auth, result:" + result);
                    boolean authSuccess = false;
                    if (result == 1) {
                        Log.d("NewMainActivity", "1: auth verify success");
                        AuthHelper.saveAuthState(getBaseContext(), preferenceStore.getAuthCode(), true);
                        mHandler.sendEmptyMessage(1);
                        authSuccess = true;
                    } else if (Arrays.asList(new Integer[]{2, 3, 4, 5, 6, 7, 8}).contains(result)) {
                        preferenceStore.setAuthCodeState(false);
                        Log.d("NewMainActivity", "2: auth verify failed");
                        preferenceStore.setAuthCode("");
                        mHandler.sendEmptyMessage(2);
                    } else {
                        Log.d("NewMainActivity", "3: net disconnected. auth verify success");
                        mHandler.sendEmptyMessage(3);
                    }
                    // Records the outcome using the code as it now stands, which is empty after a
                    // rejection; after a success it repeats the save made above.
                    AuthHelper.saveAuthState(getBaseContext(), preferenceStore.getAuthCode(), authSuccess);
                }
            }.start();
            return;
        }

        TextView phoneCheckDesc = (TextView) findViewById(R.id.main_phone_check_score);
        // Exam states 1, 2 and 3 set the result text and colour, with edition 216 using fixed
        // English words. Any other state leaves the text unchanged.
        switch (ExamStateStore.getExamState(getBaseContext())) {
            case 1: {
                if (EditionConfig.isEdition216()) {
                    phoneCheckDesc.setText("Great");
                } else {
                    phoneCheckDesc.setText(R.string.exam_safe);
                }
                // Editions 104 and 216 show the safe result in blue; all others use the inverse
                // colour.
                int rid = (EditionConfig.isEdition104() || EditionConfig.isEdition216()) ? R.color.blue : R.color.inverse;
                phoneCheckDesc.setTextColor(
                        ContextCompat.getColor(this, rid));

                break;
            }
            case 2: {
                if (EditionConfig.isEdition216()) {
                    phoneCheckDesc.setText("Bad");
                } else {
                    phoneCheckDesc.setText(R.string.exam_danger);
                }
                phoneCheckDesc.setTextColor(
                        ContextCompat.getColor(this, R.color.danger));
                break;
            }
            case 3: {
                if (EditionConfig.isEdition216()) {
                    phoneCheckDesc.setText("Good");
                } else {
                    phoneCheckDesc.setText(R.string.exam_attation);
                }
                // The caution result is green on edition 104 and danger2 elsewhere.
                int rid = EditionConfig.isEdition104() ? R.color.green : R.color.danger2;
                phoneCheckDesc.setTextColor(
                        ContextCompat.getColor(this, rid));

                break;
            }
        }

        // Switches the permission and app lock cells to their on icons once the upgrade flags are
        // set, matching cells by label text. Then each cell's ItemUpdater rewrites its map. Every
        // addItem call passes an ItemUpdater, padding cells included, so the cast never yields
        // null.
        for (HashMap<String, Object> map : itemList) {
            ItemUpdater updater = (ItemUpdater) map.get("ItemUpdate");

            String item = (String) map.get("ItemText");
            if (getString(R.string.app_mgr_permission_mgr).equals(item)
                    && PreferenceStore.getInstance(this).getUpgradePrivacy(false)) {
                map.put("ItemImage", R.drawable.permission);
            }
            else if (getString(R.string.app_lock_title).equals(item)
                    && PreferenceStore.getInstance(this).getUpgradeApplock(false))  {
                map.put("ItemImage", R.drawable.app_lock);
            }
            updater.update(map);
        }

        // The maps were changed in place, so each page adapter must be told to rebind its cells.
        for (SimpleAdapter adapter : itemAdapters) {
            adapter.notifyDataSetChanged();
        }

        pagerAdapter.notifyDataSetChanged();

        // The same edition gate as the edition 108 branch: excluded editions hide the banner and
        // stop here.
        if ((EditionConfig.isMainEdition() || EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215()) && !EditionConfig.isEdition215()) {
        } else {
            updateTryDayTip(false);
            return;
        }

        PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());

        String code = preferenceStore.getAuthCode();
        Log.d("NewMainActivity", "code is " + (TextUtils.isEmpty(code) ? "empty" : "set"));
        Log.d("NewMainActivity", "check auth " + preferenceStore.isOnlineAuthExpired());
        Log.d("NewMainActivity", "check auth " + preferenceStore.isAuthCodeState());
        if (!TextUtils.isEmpty(code) && (preferenceStore.isOnlineAuthExpired() || !preferenceStore.isAuthCodeState())) {
            // 再検証
        } else {
            // Nothing to re-verify: the banner is shown exactly when the stored auth state is
            // false.
            updateTryDayTip(!PreferenceStore.getInstance(getBaseContext()).isAuthCodeState());
            return;
        }

        updateTryDayTip(false);
        // Bound to the main thread's looper; messages 1 and 3 hide the banner, and 2 sends the
        // user back to OnlineAuthActivity and closes this screen.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 1) {
                    updateTryDayTip(false);
                }

                if (msg.what == 2) {
                    showToast("シリアルの認証に失敗しました。");
                    Intent intent1 = new Intent(getBaseContext(), OnlineAuthActivity.class);
                    startActivity(intent1);
                    finish();
                }

                if (msg.what == 3) {
                    updateTryDayTip(false);
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());

                // Same outcome mapping as the edition 108 branch: 1 saves success, 2 to 8 clear
                // the code and state, and anything else keeps the code.
                int result = AuthHelper.authorize(getBaseContext(), preferenceStore.getAuthCode());
                Log.d("NewMainActivity", "online auth, result:" + result);
                boolean authSuccess = false;
                if (result == 1) {
                    Log.d("NewMainActivity", "1: auth verify success");
                    AuthHelper.saveAuthState(getBaseContext(), preferenceStore.getAuthCode(), true);
                    mHandler.sendEmptyMessage(1);
                    authSuccess = true;
                } else if (Arrays.asList(new Integer[]{2, 3, 4, 5, 6, 7, 8}).contains(result)) {
                    Log.d("NewMainActivity", "2: auth verify failed");
                    preferenceStore.setAuthCodeState(false);
                    preferenceStore.setAuthCode("");
                    mHandler.sendEmptyMessage(2);
                } else {
                    Log.d("NewMainActivity", "3: net disconnected. auth verify success");
                    mHandler.sendEmptyMessage(3);
                }
                // Written after the message has been queued, using the code as it stands at that
                // point.
                AuthHelper.saveAuthState(getBaseContext(), preferenceStore.getAuthCode(), authSuccess);
            }
        }.start();
    }
}
