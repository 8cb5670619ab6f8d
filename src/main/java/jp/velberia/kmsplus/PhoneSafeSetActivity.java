/*
 * Builds a settings screen out of several list views, each backed by an ItemListAdapter whose rows
 * setupLists picks from EditionConfig flags. One shared click listener hands each tap to the row's
 * own onClick. ActionItem rows open screens, web pages, a dialog, a mail app or an update check,
 * and SwitchItem rows flip a PreferenceStore flag. The version row's title colour is refreshed
 * whenever the window regains focus, found again through versionItemIndex. Installing a cached
 * update starts in setupHeader and goes through the install-permission request (code 10010), or
 * through the unknown-sources settings screen (code 10012), before installUpdate runs.
 */
package jp.velberia.kmsplus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.push.ViewNotificationActivity;
import jp.velberia.kmsplus.tapnow.PayVerifier;

public class PhoneSafeSetActivity extends BaseActivity {
	/**
	 * AppUpdater shared by every ActionItem; it is created on the first update check and reused
	 * for later ones.
	 */
	protected AppUpdater dialogHelper;
    
	/**
	 * Looks up the edition's feedback format string by resource id and fills its placeholders with
	 * args in the order given.
	 */
	private static String formatText(Context context, Object... args) {
        final int string_id = EditionConfig.getFeedbackStringId(context);
        final String str = context.getString(string_id);
        return String.format(str, args);
    }

    /**
     * 获取应用的版本信息
     */
    private static String getAppVersionInfo(Context context) {
        // Collects the app label, EditionConfig.edition, the installed versionName, the device
        // model and the Android release, and passes them to formatText in that order. If the
        // package lookup throws, the error is swallowed and versionName stays empty, so a subject
        // is still built.
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String app_name_ = applicationInfo.loadLabel(packageManager).toString();
        String versionName = "";
        int edition = EditionConfig.edition;

        // 获取版本号
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }

        return formatText(context, app_name_, edition, versionName, Build.MODEL, Build.VERSION.RELEASE);
    }

    // 选择发送邮件时，邮件主题显示为版本号。
    public static void sendFeedbackMail(Context context) {
        // ACTION_SENDTO with a mailto: URI matches apps that handle mail addresses, and the
        // version info becomes the subject. Any failure, such as ActivityNotFoundException when no
        // such app exists, is only printed, so the caller goes on.
        try {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_SENDTO);
            it.setData(Uri.parse("mailto:"
                    + context.getString(R.string.app_feedback_email)));
            it.putExtra(Intent.EXTRA_SUBJECT,getAppVersionInfo(context));
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every adapter passed to setupListView is appended here, one per call.
     */
    private List<ItemListAdapter> adapters = new ArrayList<ItemListAdapter>();

    /**
     * Shared by every list set up through setupListView; each adapter item there is a ListItem, so
     * the cast holds and the row decides what the tap does.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            ListItem item = (ListItem) parent.getItemAtPosition(position);
            item.onClick();
        }
    };
    /**
     * Created and started only for edition 215 in setupLists; otherwise it stays null, which the
     * termination-agreement click checks before use.
     */
    PayVerifier tapNowTerminal;

    /**
     * Binds the adapter to the list view with this id, fits the view's height to its rows,
     * attaches the shared click listener and records the adapter. The content layout must already
     * be set, because the view is looked up by id.
     */
    private void setupListView(int id, ItemListAdapter adapter) {
        CornerListView listView = (CornerListView) findViewById(id);
        listView.setAdapter(adapter);
        listView.fitHeightToContent();
        listView.setOnItemClickListener(itemClickListener);
        adapters.add(adapter);
    }

    /**
     * Position of the version row in the adapter of phone_safe_set_listview3. It is 0, or 1 when
     * the auto-update switch is placed in front of it.
     */
    int versionItemIndex = 0;

    private void setupLists() {
    	// The notification list is filled and made visible only when
    	// EditionConfig.isUnrestricted(); otherwise its view keeps the visibility from the layout.
    	ItemListAdapter adapterNotification = new ItemListAdapter();
    	if (EditionConfig.isUnrestricted()) {
    		adapterNotification.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONNOTIFICATION));
    		setupListView(R.id.phone_safe_set_listview1, adapterNotification);
    		findViewById(R.id.phone_safe_set_listview1).setVisibility(View.VISIBLE);
    	}
        if (EditionConfig.isEdition215()) {
            // Started while the screen is built, so a result code can be read later when the
            // termination-agreement row is tapped.
            tapNowTerminal = new PayVerifier(getApplicationContext());
            tapNowTerminal.start();
        }
        // editions that show the termination agreement item
        if (!EditionConfig.isEdition104() && EditionConfig.isEdition100s() && !EditionConfig.isEdition101Or102() && !EditionConfig.isEdition108()
        		|| EditionConfig.isEdition215()
        		|| EditionConfig.isEdition101() && PreferenceStore.getInstance(PhoneSafeSetActivity.this).isLitcity()
        		|| EditionConfig.isEdition108() && PreferenceStore.getInstance(PhoneSafeSetActivity.this).isLitcity()
        				&& !EditionConfig.isEdition103() && !EditionConfig.isEdition107())
        {
	        // Reached when any one of the four alternatives in the condition above holds. && binds
	        // tighter than ||, so the checks on 103 and 107 belong only to the last alternative.
	        ItemListAdapter adapterA = new ItemListAdapter();
	    	adapterA.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONTERMINALAGREEMENT));
	    	setupListView(R.id.phone_safe_set_listview_terminal, adapterA);
	    	findViewById(R.id.phone_safe_set_listview_terminal).setVisibility(View.VISIBLE);
    	}
    	if (EditionConfig.isEdition103() || EditionConfig.isEdition107())
        {
	    	// Editions 103 and 107 get the agreement and FAQ rows on the same list view. If the
	    	// block above also ran, this setAdapter replaces its adapter, while both remain in
	    	// adapters.
	    	ItemListAdapter adapterX = new ItemListAdapter();
	    	adapterX.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONTERMINALAGREEMENT));
	    	adapterX.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONFAQ));
	    	setupListView(R.id.phone_safe_set_listview_terminal, adapterX);
	    	findViewById(R.id.phone_safe_set_listview_terminal).setVisibility(View.VISIBLE);
        }
    	
        ItemListAdapter adapterAgent = new ItemListAdapter();
        adapterAgent.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONVIEW_OPERATION_LOG));
        setupListView(R.id.phone_safe_set_listview2, adapterAgent);
        findViewById(R.id.phone_safe_set_listview2).setVisibility(View.VISIBLE);



        ItemListAdapter adapterB = new ItemListAdapter();
        if (EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215() || EditionConfig.isEdition215() || EditionConfig.isEdition321()) {
            // Counts the switch that goes in front of the version row, so versionItemIndex becomes
            // 1 for these editions and stays 0 otherwise.
            versionItemIndex++;
            adapterB.addItem(new SwitchItem(getBaseContext(), SwitchItem.SWITCHAUTOUPDATE));
        }
         
        // Created even when it is not added to the list, so the update check below can still run
        // on it.
        final ActionItem versionItem = new ActionItem(getBaseContext(), ActionItem.ACTIONVERSION);
         
        if (!EditionConfig.isSpecialEdition()) {
            adapterB.addItem(versionItem);
        }
        adapterB.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONABOUT));
        adapterB.addItem(new ActionItem(getBaseContext(), ActionItem.ACTIONFEEDBACK));
        setupListView(R.id.phone_safe_set_listview3, adapterB);
         
        // An "update" extra of true starts an update check at once; a missing extra defaults to
        // false. checkForUpdate is private to ActionItem but reachable here because ActionItem is
        // nested in this class.
        Intent intent = getIntent();
        if (intent != null){
            boolean isChecking = intent.getBooleanExtra("update", false);
            if (isChecking) {
                versionItem.checkForUpdate();
            }
        }
    }

    /**
     * Refreshes the title color of the version item.
     */
    private void refreshVersionItem() {
        // Reads the row back from the adapter at versionItemIndex instead of holding a reference.
        // When a special edition leaves the version row out, that position holds the about row,
        // and refreshTitleColor leaves it unchanged.
        CornerListView listView = (CornerListView) findViewById(R.id.phone_safe_set_listview3);
        ActionItem versionItem = (ActionItem) listView.getAdapter().getItem(versionItemIndex);
        versionItem.refreshTitleColor(); // refresh title color
    }
    private boolean isUpdateAvailable(){
        // True when the saved version code, cast to int, is greater than the installed one: saved
        // 12 against installed 11 gives true, and equal codes give false.
        return (int) PreferenceStore.getInstance(PhoneSafeSetActivity.this).getSaveVersionCode() > PreferenceStore.getInstance(PhoneSafeSetActivity.this).getVersionCode();
    }

    private void installUpdate() {
        // Returns silently when no downloaded update.apk is in the cache.
        File update = PreferenceStore.getInstance(PhoneSafeSetActivity.this).getCacheFile("update.apk");
        if(!update.exists()){
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Uri apkUri = FileProvider.getUriForFile(PhoneSafeSetActivity.this,"com.ikingsoftjp.mguardprooem12.provider",update);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri,"application/vnd.android.package-archive");
            List<ResolveInfo> apps = getPackageManager().queryIntentActivities(install,PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo i : apps){
                grantUriPermission(i.activityInfo.packageName,apkUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }else
            install.setDataAndType(Uri.fromFile(update), "application/vnd.android.package-archive");
        startActivity(install);
    }

    public void setupHeader() {
        // From Android 8 the user must allow this app to install packages. Without that, a
        // permission request with code 10010 is made and the install waits for
        // onRequestPermissionsResult; otherwise it starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()){
            String[] Permissions = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
            ActivityCompat.requestPermissions(this, Permissions, 10010);
        }else {
            installUpdate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10012 is the return from the unknown-sources settings screen. setupHeader checks
        // canRequestPackageInstalls again, so the install goes ahead only if the user allowed it
        // there; otherwise the request cycle starts over.
        switch (requestCode){
            case 10012:
                setupHeader();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title and layout are set before super.onCreate, so they are in place when BaseActivity's
        // onCreate runs. setupLists comes after it because it looks up the list views by id.
        setTitleRes(R.string.setting);
        setContentLayout(R.layout.activity_phone_safe_set);
        super.onCreate(savedInstanceState);
        setupLists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 10010, a granted first result installs at once. An empty or denied result opens
        // the system screen for allowing installs from this app, and its return arrives under code
        // 10012.
        switch (requestCode){
            case 10010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    installUpdate();
                }else{
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),10012);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every gain of focus, including the return from another screen or a dialog, so
        // the version row's colour follows a newly saved version code.
        if(hasFocus){
            refreshVersionItem();
        }
    }

    /**
     * Base for one row. Each instance inflates its own row view once, with no parent, holding a
     * title text and a right-hand image used as an arrow or a switch icon. Subclasses fill these
     * in refresh and handle taps in onClick.
     */
    abstract class ListItem {
        protected View itemView;
        protected TextView titleView;
        protected ImageView arrowView;

        public ListItem(Context context) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = layoutInflater.inflate(R.layout.layout_ltext_rimage,
                    null);
            titleView = (TextView) itemView
                    .findViewById(R.id.layout_ltext_rimage_ltext);
            arrowView = (ImageView) itemView
                    .findViewById(R.id.layout_ltext_rimage_rimage);
        }

        protected abstract void refresh();

        /**
         * Called from ItemListAdapter.getView; it refreshes the title and icon, then returns the
         * same view object on every call.
         */
        public View getView2() {
            refresh();
            return itemView;
        }

        public abstract void onClick();
    }

    class ActionItem extends ListItem {
        /**
         * One of the ACTION constants below; it selects both the title and the behaviour on tap.
         */
        private int actionType;
        private Context context;
        public final static int ACTIONVERSION = 1;
        public final static int ACTIONABOUT = 2;
        public final static int ACTIONFEEDBACK = 3;
        public final static int ACTIONNOTIFICATION = 4;
        public final static int ACTIONTERMINALAGREEMENT = 5;
        public final static int ACTIONVIEW_OPERATION_LOG = 6;
        public final static int ACTIONFAQ = 7;

        public ActionItem(Context context, int actionType) {
            super(context);
            this.actionType = actionType;
            this.context = context;
        }

        private int getTitleResId() {
            int titleId = 0;
            switch (actionType) {
            case ACTIONVERSION:
                titleId = R.string.manuel_check_version;
                break;
            case ACTIONABOUT:
                titleId = R.string.app_about;
                break;
            case ACTIONFEEDBACK:
                titleId = R.string.app_feedback_title;
                break;
            case ACTIONNOTIFICATION:
                titleId = R.string.menu_item_notification;
                break;
            case ACTIONTERMINALAGREEMENT:
                titleId = R.string.menu_item_termination_agreement;
                break;
            case ACTIONVIEW_OPERATION_LOG:
                titleId = R.string.app_log_title;
                break;
            case ACTIONFAQ:
                titleId = R.string.menu_item_faq;
                break;
            default:
                break;
            }
            return titleId;
        }

        @Override
        protected void refresh() {
            titleView.setText(getTitleResId());
            arrowView.setBackgroundResource(R.drawable.arrow_right);
        }

        /**
         * Joins the app name and the about-description string and uses the result as a format
         * string, filled with the saved version name and then the current date text. The dialog
         * has no cancel button.
         */
        private void showAboutDialog() {
            String curVersion = PreferenceStore.getInstance(getBaseContext())
                    .getVersionName();
            String currentTime = PreferenceStore
                    .getInstance(getBaseContext()).getCurrentDateText();
            String tip = context.getString(R.string.app_name)
                    + context.getString(R.string.app_about_desc);
            tip = String.format(tip, curVersion, currentTime);
            DialogUtils.showTipDialogWithoutCancel(PhoneSafeSetActivity.this, 0,
                    R.string.app_about_tip, tip, null);
        }

        /**
         * Does nothing when the edition has no store URL. The activity is started from the base
         * context, which is not an Activity, which is why the new-task flag below is set.
         */
        private void openWebLink() {
            String link = EditionConfig.getPlayStoreUrl();
            if (TextUtils.isEmpty(link)) {
                return;
            }
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse(link));
            // 必须添加，否则会崩溃
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getBaseContext().startActivity(intent);
        }

        private void checkForUpdate() {
            // Creates the outer activity's AppUpdater on first use and keeps it in dialogHelper
            // for later checks.
            if (dialogHelper == null) {
                dialogHelper = new AppUpdater(PhoneSafeSetActivity.this.getBaseContext());
            }
            dialogHelper.checkForUpdate(PhoneSafeSetActivity.this);
        }

        @Override
        public void onClick() {
            Intent intent;
            switch (actionType) {
            case ACTIONVERSION:
                // These editions check for an update inside the app. All others open the store
                // page, or do nothing when no URL is set.
                if (EditionConfig.isEdition100s() ||
                        EditionConfig.isEdition200sExcept215() ||
                        EditionConfig.isEdition215() ||
                        EditionConfig.isEdition321() ||
                        EditionConfig.isEdition999()) {
                    checkForUpdate();
                } else {
                    openWebLink();
                }
                break;
            case ACTIONABOUT:
                showAboutDialog();
                break;
            case ACTIONFEEDBACK:
                sendFeedbackMail(PhoneSafeSetActivity.this);
                break;
            case ACTIONNOTIFICATION:
                intent = new Intent(PhoneSafeSetActivity.this,ViewNotificationActivity.class);
                startActivity(intent);
                break;
            case ACTIONTERMINALAGREEMENT:
                // Edition 215 only reads the verifier's result code: 401 and 501 each show a short
                // toast, while any other code or a null verifier does nothing. Editions 106, 107
                // and 103 open a fixed cancellation page in the browser, and any other edition
                // does nothing.
                if (EditionConfig.isEdition215()) {
                    if (tapNowTerminal != null){
                        int result = tapNowTerminal.getResultCode(PhoneSafeSetActivity.this);
                        String str = "" + result;
                        if (result == 401){
                            String hint = getString(R.string.oem4_tapnow_terminal_agree_hint);
                            Toast.makeText(PhoneSafeSetActivity.this, hint, Toast.LENGTH_SHORT).show();
                        }else if (result == 501){
                            String hint = getString(R.string.oem4_tapnow_init_error);
                            Toast.makeText(PhoneSafeSetActivity.this, hint, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (EditionConfig.isEdition106()) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(
                            "http://portal-one.example/cancel/"));
                    startActivity(intent);
                } else if (EditionConfig.isEdition107()) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(
                            "http://portal-two.example/cancel"));
                    startActivity(intent);
                } else if (EditionConfig.isEdition103()) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(
                            "http://portal-three.example/cancel"));
                    startActivity(intent);
                }
                break;
            case ACTIONVIEW_OPERATION_LOG:
                intent = new Intent(PhoneSafeSetActivity.this,AppLogSetActivity.class);
                startActivity(intent);
                break;
            case ACTIONFAQ:
                // In setupLists, only editions 103 and 107 get this row.
                intent = new Intent("android.intent.action.VIEW", Uri.parse(
                        "http://portal-three.example/faq"));
                startActivity(intent);
                break;
            default:
                break;
            }
        }

        /**
         * Highlights the version item when a newer version is available.
         */
        public void refreshTitleColor() {
            // update color of "check for update" item
            if(actionType == ACTIONVERSION){
                // Only the version row is recoloured; isUpdateAvailable chooses highlight over
                // normal.
                if(isUpdateAvailable()){
                    titleView.setTextColor(ContextCompat.getColor(context,  R.color.highlight));
                }else{
                    titleView.setTextColor(ContextCompat.getColor(context,  R.color.normal));
                }
            }
        }
    }

    class SwitchItem extends ListItem {
        /**
         * One of the SWITCH constants. setupLists creates only the auto-update switch, but every
         * type is handled below.
         */
        private int switchType;

        public final static int SWITCHVIRLIB = 1;
        public final static int SWITCHAUTOUPDATE = 2;
        public final static int SWITCHCLOUNDSAFE = 3;
        public final static int SWITCHPARTICIPATE = 4;
        public final static int SWITCHPOPUPNOTIFICATION = 5;
        public final static int SWITCHPHISH = 6;

        public SwitchItem(Context context, int switchType) {
            super(context);
            this.switchType = switchType;
        }

        private int getTitleResId() {
            int titleId = 0;
            switch (switchType) {
            case SWITCHAUTOUPDATE:
                titleId = R.string.auto_update_app;
                break;
            case SWITCHVIRLIB:
                titleId = R.string.auto_update_virus_library;
                break;
            case SWITCHCLOUNDSAFE:
                titleId = R.string.add_cloud_safe;
                break;
            case SWITCHPARTICIPATE:
                titleId = R.string.add_user_exp_improved;
                break;
                case SWITCHPOPUPNOTIFICATION:
                    titleId = R.string.menu_item_push_notification;
                    break;
                case SWITCHPHISH:
                    titleId = R.string.fish_switch;
                    break;

                default:
                titleId = 0;
                break;
            }
            return titleId;
        }

        /**
         * Reads the stored state of this switch from PreferenceStore on each call; unknown types
         * report off.
         */
        private boolean isSwitchOn() {
            boolean isSwitchOn = false;
            switch (switchType) {
            case SWITCHAUTOUPDATE:
                isSwitchOn = PreferenceStore.getInstance(getBaseContext())
                        .isAutoUpdateApp();
                break;
            case SWITCHVIRLIB:
                isSwitchOn = PreferenceStore.getInstance(getBaseContext())
                        .isFeatureDisabled();
                break;
            case SWITCHCLOUNDSAFE:
                isSwitchOn = PreferenceStore.getInstance(getBaseContext())
                        .isFeatureEnabled();
                break;
            case SWITCHPARTICIPATE:
                isSwitchOn = PreferenceStore.getInstance(getBaseContext())
                        .isUserExpImprove();
                break;
                case SWITCHPOPUPNOTIFICATION:
                    isSwitchOn = PreferenceStore.getInstance(getBaseContext())
                            .isPopupNotification();
                    break;
                case SWITCHPHISH:
                    isSwitchOn = PreferenceStore.getInstance(getBaseContext())
                            .isPhishingSwitchOn();
                    break;

                default:
                isSwitchOn = false;
                break;
            }
            return isSwitchOn;
        }

        private void applySwitch(boolean turnOn) {
            switch (switchType) {
            case SWITCHAUTOUPDATE:
                // Turning auto-update off also resets the saved update time to 0 before the flag
                // is stored.
                if (!turnOn) {//clean saved time
                    PreferenceStore.getInstance(getBaseContext()).setSaveUpdateTime(0L);
                }
                PreferenceStore.getInstance(getBaseContext())
                        .setAutoUpdateApp(turnOn);

                break;
            case SWITCHVIRLIB:
                PreferenceStore.getInstance(getBaseContext())
                        .setAutoUpdateVirusLib(turnOn);
                break;
            case SWITCHCLOUNDSAFE:
                PreferenceStore.getInstance(getBaseContext()).setAddCloudSafe(
                        turnOn);
                break;
            case SWITCHPARTICIPATE:
                PreferenceStore.getInstance(getBaseContext()).setUserExpImprove(
                        turnOn);
                break;
                case SWITCHPOPUPNOTIFICATION:
                    PreferenceStore.getInstance(getBaseContext()).setPopupNotification(turnOn);
                    break;
                case SWITCHPHISH:
                    // Stores the flag, then tells PhoneSafeService through the extras "action" =
                    // "action_fish" and "start" = the new state.
                    PreferenceStore.getInstance(getBaseContext()).setPhishingSwitch(turnOn);
                    Intent start = new Intent(getBaseContext(), PhoneSafeService.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "action_fish");
                    bundle.putBoolean("start", turnOn);
                    start.putExtras(bundle);
                    getBaseContext().startService(start);
                    break;

                default:

                break;
            }
        }

        @Override
        protected void refresh() {
            titleView.setText(getTitleResId());
            // The right-hand image shows switch_on_normal or switch_off_normal, following the
            // stored state.
            boolean isOn = isSwitchOn();

            arrowView
                    .setBackgroundResource(isOn ? R.drawable.switch_on_normal
                            : R.drawable.switch_off_normal);
        }

        @Override
        public void onClick() {
            // Stores the inverse of the current state and sets the icon from that inverse without
            // reading it back: a switch stored off is saved as on and shown with switch_on_normal.
            boolean isOn = isSwitchOn();
            applySwitch(!isOn);

            arrowView
                    .setBackgroundResource(!isOn ? R.drawable.switch_on_normal
                            : R.drawable.switch_off_normal);
        }
    }

    class ItemListAdapter extends BaseAdapter {
        /**
         * Rows in insertion order; adapter positions map directly to indexes in this list.
         */
        List<ListItem> items = new ArrayList<ListItem>();

        public ItemListAdapter() {
        }

        public void addItem(ListItem item) {
            items.add(item);
        }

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
            // convertView is ignored; each row returns its own view from getView2, refreshed on
            // every call.
            return items.get(position).getView2();
        }
    }
}
