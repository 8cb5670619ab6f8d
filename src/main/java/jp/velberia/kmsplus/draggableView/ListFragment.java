/*
 * Builds the main screen's grid of feature tiles, which the user can reorder by dragging and
 * remove by swiping left, and keeps the tile order as JSON in private preferences. onCreateView
 * first compares a stored version number with a fixed constant to decide whether to build the
 * default tiles or reload the saved ones. It then wires up the grid adapter and the install-days
 * header, and shows the policy overlay while the stored policy flag is still true. mItemArray is
 * the one list shared by the adapter, the drag listener that saves it, and the swipe handler.
 * Tapping a tile launches the Intent that tile carries.
 */
package jp.velberia.kmsplus.draggableView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ikingsoftjp.mguardprooem12.R;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import common.InstallInfo;

import message.MainMessageHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.appLock.AppLockPwdActivity;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;
import jp.velberia.kmsplus.FeatureFlags;
import jp.velberia.kmsplus.block.PhoneBlockMainActivity;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity;
import jp.velberia.kmsplus.burglar.BurglarLoginActivity;
import jp.velberia.kmsplus.clear.PhoneClearMainActivity;
import jp.velberia.kmsplus.exam.PhoneExamMainActivity;
import jp.velberia.kmsplus.feedback.FeedbackActivity;
import jp.velberia.kmsplus.qr_code.QRCodeReadActivity;
import jp.velberia.kmsplus.safeBrowser.TabSwitcherWebActivity;
import jp.velberia.kmsplus.traffic.TrafficDefenseMainActivity;

import pair.ItemEntry;

import com.woxthebox.draglistview.DragItem;

public class ListFragment extends Fragment {
    private static final String TAG = "ListFragment";

    /**
     * Tiles in display order, each paired with a Long id; the same list is handed to the adapter
     * and written back to preferences after every drag.
     */
    private ArrayList<ItemEntry<Long, DraggableItem>> mItemArray;
    private DragListView mDragListView;
    /**
     * Root of the inflated policy overlay; it stays null unless checkPolicy showed the overlay,
     * which the agree handler checks before touching it.
     */
    private View mRootView;
    /**
     * Context captured in onAttach and used for the preference reads in onCreateView, which runs
     * after onAttach.
     */
    private Context mCtx;
    /**
     * Instance handed out by newInstance; being static, it outlives any single hosting activity.
     */
    private static ListFragment instance;
    /**
     * Name of the private preferences file that holds both the tile list and the version number.
     */
    private static final String mainInfoKey = "main_tile";
    private static final String tileInfoKey = "tile_info";
    private static final String versionInfoKey = "version_info";
    /**
     * Reassigned by every preference helper on each call, so it only holds the last file opened.
     */
    private SharedPreferences sp;


    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ListFragment() {

    }

    /**
     * Reads the JSON tile list stored under tileInfoKey and rebuilds each tile's launch Intent
     * from its tag. The Intents are created with getContext() rather than the context argument, so
     * the fragment must be attached. Tiles whose tag is not matched here, such as the DEFAULT
     * padding tiles, keep whatever Gson restored for them.
     */
    public ArrayList<ItemEntry<Long, DraggableItem>> getTileInfo(Context context) {
        sp = context.getSharedPreferences(mainInfoKey, Context.MODE_PRIVATE);
        List<ItemEntry<Long, DraggableItem>> itemList;
        Gson gson = new Gson();
        String json = sp.getString(tileInfoKey, null);
        Type type = new TypeToken<List<ItemEntry<Long, DraggableItem>>>() {
        }.getType();
        itemList = gson.fromJson(json, type);

        // Picks the target activity by tag. Only the anti-burglar screen gets
        // FLAG_ACTIVITY_NO_HISTORY, the same as in initTile, so it is not kept on the back stack
        // once left.
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).second.tag == DraggableItem.TileTag.ANTI_VIRUS) {
                itemList.get(i).second.intent = new Intent(getContext(), AntiScanMainActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.ANTI_BURGLAR) {
                Intent intent = new Intent(getContext(), BurglarLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                itemList.get(i).second.intent = intent;
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.PACKET_CHECKER) {
                itemList.get(i).second.intent = new Intent(getContext(), TrafficDefenseMainActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.SAFE_BROWSER) {
                itemList.get(i).second.intent = new Intent(getContext(), TabSwitcherWebActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.PERMISSION_MANAGER) {
                itemList.get(i).second.intent = new Intent(getContext(), PermissionActivityX.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.APP_MANAGER) {
                itemList.get(i).second.intent = new Intent(getContext(), AppManagerMainActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.APP_LOCK) {
                itemList.get(i).second.intent = new Intent(getContext(), AppLockPwdActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.CLEANER) {
                itemList.get(i).second.intent = new Intent(getContext(), PhoneClearMainActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.BLUELIGHT_FILTER) {
                itemList.get(i).second.intent = new Intent(getContext(), BlueLightCutMainActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.BLOCKLIST) {
                itemList.get(i).second.intent = new Intent(getContext(), PhoneBlockMainActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.FEEDBACK) {
                itemList.get(i).second.intent = new Intent(getContext(), FeedbackActivity.class);
                continue;
            } else if (itemList.get(i).second.tag == DraggableItem.TileTag.QR_CODE) {
                itemList.get(i).second.intent = new Intent(getContext(), QRCodeReadActivity.class);
                continue;
            }
        }
        // Gson builds a java.util.ArrayList for a List target type by default, and this cast
        // depends on that.
        return (ArrayList<ItemEntry<Long, DraggableItem>>) itemList;
    }

    /**
     * Serializes the whole list, order included, into one JSON string. apply() writes to disk
     * asynchronously, so the method returns before the write finishes.
     */
    public void putTileInfo(Context context, ArrayList<ItemEntry<Long, DraggableItem>> list) {
        SharedPreferences.Editor editor;
        sp = context.getSharedPreferences(mainInfoKey, Context.MODE_PRIVATE);
        editor = sp.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(tileInfoKey, json);
        editor.apply();
    }

    /**
     * Returns 0 when no version has been stored yet, and 0 never equals the constant checked in
     * onCreateView, so the first launch builds the default tiles.
     */
    public int getVersionInfo(Context context) {
        sp = context.getSharedPreferences(mainInfoKey, Context.MODE_PRIVATE);
        return sp.getInt(versionInfoKey, 0);
    }

    /**
     * Writes the fixed constant that onCreateView compares against. Changing that constant in both
     * places makes every saved tile list get replaced by the defaults once.
     */
    public void putVersionInfo(Context context) {
        SharedPreferences.Editor editor;
        sp = context.getSharedPreferences(mainInfoKey, Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putInt(versionInfoKey, 4000392);
        editor.apply();
    }

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static ListFragment newInstance() {
        if (instance == null) {
            instance = new ListFragment();
        }
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored for the getVersionInfo and getTileInfo calls in onCreateView.
        mCtx = context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts the fragment into menu callbacks; the menu overrides below only defer to Fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_draggable_list, container, false);

        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(false);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Saves the full current list after each drop, even when the position did not
                // change. Because it writes mItemArray, it relies on the adapter keeping its order
                // in that same list.
                putTileInfo(getContext(), mItemArray);
            }
        });

        mItemArray = new ArrayList<>();
        // Case choice: a stored version that differs from the constant, including the 0 of a first
        // run, means build the defaults and save them; otherwise reload. Example: the first launch
        // reads 0, stores the constant, builds the default tiles and writes them out.
        if (getVersionInfo(mCtx) != 4000392) {
            putVersionInfo(mCtx);
            initTile();
            putTileInfo(getContext(), mItemArray);
        } else {
            ArrayList<ItemEntry<Long, DraggableItem>> tmpList = getTileInfo(mCtx);
            // A missing or empty saved list falls back to the defaults. These are not saved here;
            // they reach preferences when the next drag ends.
            if (tmpList == null || tmpList.size() == 0) {
                initTile();
            } else {
                mItemArray = getTileInfo(mCtx);
            }
        }

        // 滑动删除
        mDragListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {

            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
                // Swipe of item has been started
                Log.d(TAG, "swiping");
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
                // Swipe of item has been finished
                // Only a swipe to the left removes the item
                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                    @SuppressWarnings("unchecked")
                    ItemEntry<Long, DraggableItem> adapterItem = (ItemEntry) item.getTag();
                    // The swiped view's tag is the list entry it shows; its adapter position is
                    // looked up and then removed. Nothing is saved at this point, so the shortened
                    // list is stored only with the next drag end.
                    int pos = mDragListView.getAdapter().getPositionForItem(adapterItem);
                    mDragListView.getAdapter().removeItem(pos);
                }
            }
        });

        // Must run after mItemArray is filled, because the adapter is built from that list.
        setupGridHorizontalRecyclerView();

        // Also shows the policy overlay when needed, through checkPolicy at its end.
        initPhoneCheck(view);


        // 更新信息中心
        TextView textView = (TextView) view.findViewById(R.id.main_message);
        MainMessageHelper.updateMainMessage(getActivity(), textView);

      return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setupListRecyclerView() {
    }

    /**
     * Lays the tiles out as a grid of two rows that scrolls sideways. It passes the full screen
     * width and height in pixels to the adapter, which uses them for icon size.
     */
    private void setupGridHorizontalRecyclerView() {
        // 获取屏幕大小
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        // 确定每行放几个图标, 2 hang
        mDragListView.setLayoutManager(
                new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
        GridItemAdapter listAdapter = new GridItemAdapter(mItemArray,
                R.layout.layout_draggable_grid_item, R.id.item_layout, true);

        // 设置icon宽高
        listAdapter.width = outSize.x;
        listAdapter.height = outSize.y;

        mDragListView.setAdapter(listAdapter, true);
        // Horizontal dragging has to be enabled because the grid scrolls horizontally.
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);

        // 点击事件
        listAdapter.setOnItemClickListener(new GridItemAdapter.OnItemClickListener() {
            @Override
            public void onClick(Intent intent) {
                // Padding tiles carry a null Intent, so tapping them does nothing.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }

    private void setupGridVerticalRecyclerView() {
    }

    /**
     * Shows the policy overlay while the "agree" flag in the DataSave preferences is true. A
     * missing flag counts as true, so the overlay keeps appearing until the user accepts. Text
     * resources are swapped per build variant, and if no variant flag matches, the layout's own
     * text stays.
     */
    private void checkPolicy(View v) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        boolean isAgree = sharedPreferences.getBoolean("agree", true);
        if (isAgree) {
            // A ViewStub can be inflated only once; the inflated root is kept so that the agree
            // handler can hide it.
            mRootView = ((ViewStub) v.findViewById(R.id.policy)).inflate();
            TextView agree = mRootView.findViewById(R.id.agree_policy);
            TextView disAgree = mRootView.findViewById(R.id.disagree_policy);
            TextView tvPersonalPolicy = mRootView.findViewById(R.id.text_personal_policy);
            TextView tvKingsoftPolicy = mRootView.findViewById(R.id.text_kingsoft_policy);
            TextView policyContent = mRootView.findViewById(R.id.policy_content);
            RelativeLayout policy = mRootView.findViewById(R.id.policy);

            if (FeatureFlags.isOem5kms()) {
                tvPersonalPolicy.setText(R.string.personal_policy_oem5kms);
                tvKingsoftPolicy.setText(R.string.kingsoft_policy_oem5_kms);
                policyContent.setText(R.string.detail_oem5kms);
            } else if (FeatureFlags.isOem51()) {
                tvKingsoftPolicy.setText(R.string.kingsoft_policy_oem51);
                policyContent.setText(R.string.detail_oem51);
            } else if (FeatureFlags.isOem12()) {
                tvKingsoftPolicy.setText(R.string.kingsoft_policy_oem12);
                policyContent.setText(R.string.detail_oem12);
            } else if (FeatureFlags.isOemTone()) {
                tvKingsoftPolicy.setText(R.string.kingsoft_policy_oemTone);
                policyContent.setText(R.string.detail_oemTone);
            } else if (FeatureFlags.isOemOnlyTablet()) {
                tvKingsoftPolicy.setText(R.string.kingsoft_policy_oemOnlyTablet);
                policyContent.setText(R.string.detail_oemOnlyTablet);
            }

            // 此处处理防止点击穿透
            policy.setOnClickListener(clickListener);
            agree.setOnClickListener(clickListener);
            disAgree.setOnClickListener(clickListener);
            // LinkMovementMethod makes the links inside these two texts tappable.
            tvPersonalPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            tvKingsoftPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Handles both policy buttons and the overlay backdrop. Agreeing stores false under "agree" so
     * that checkPolicy will not show the overlay again, hides the overlay, and calls
     * FeatureFlags.applyPolicyAgreement. Disagreeing closes the hosting activity without storing
     * anything, so the overlay returns on the next launch.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.agree_policy:
                    if (mRootView != null) {
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("agree", false);
                        editor.apply();
                        mRootView.setVisibility(View.GONE);

                        // 使隐私政策服务生效
                        FeatureFlags.applyPolicyAgreement();
                    }
                    break;
                case R.id.disagree_policy:
                    getActivity().finish();
                    break;
            }
        }
    };

    /**
     * Fills the header with the circle background, a text built from the install-day count, and a
     * button that opens the phone exam screen. It ends with checkPolicy so that the overlay is
     * inflated into this same view.
     */
    private void initPhoneCheck(final View v) {
        ImageView circleImg = v.findViewById(R.id.main_phone_check);
        circleImg.setBackgroundResource(R.drawable.circle);
        TextView tvInstallDay = v.findViewById(R.id.main_phone_check_desc);
        if (FeatureFlags.isOem12() || FeatureFlags.isOemSpecial()) {
            tvInstallDay.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        // The string resource is a format pattern, and the install-day count from InstallInfo
        // fills its placeholder.
        String text = String.format(getString(R.string.phone_safe_install_day),
                InstallInfo.getInstance(getContext()).getInstallDays());
        tvInstallDay.setText(text);
        v.findViewById(R.id.main_phone_check_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PhoneExamMainActivity.class);
                startActivity(intent);
            }
        });

        checkPolicy(v);
    }

    /**
     * Builds the default tiles in a fixed order with ids 0 to 8. The optional tiles follow,
     * numbered from 9 by itemNum so the ids stay consecutive, and then the list is padded.
     */
    private void initTile() {
        Intent virsscanItent = new Intent(getContext(), AntiScanMainActivity.class);
        DraggableItem antiScan = new DraggableItem(DraggableItem.TileTag.ANTI_VIRUS,
                getString(R.string.anti_scan), R.drawable.short_cut_anti_scan, virsscanItent);
        mItemArray.add(new ItemEntry<>((long)0, antiScan));

        Intent feedbackIntent = new Intent(getContext(), FeedbackActivity.class);
        DraggableItem feedback = new DraggableItem(DraggableItem.TileTag.FEEDBACK,
                getString(R.string.feedback_item), R.drawable.contact_icon, feedbackIntent);
        mItemArray.add(new ItemEntry<>((long)1, feedback));

        Intent trafficItent = new Intent(getContext(), TrafficDefenseMainActivity.class);
        DraggableItem trafficDefense = new DraggableItem(DraggableItem.TileTag.PACKET_CHECKER,
                getString(R.string.title_net_traffic_defense), R.drawable.short_cut_flow_traffic, trafficItent);
        mItemArray.add(new ItemEntry<>((long)2, trafficDefense));

        Intent safeBrowserIntent = new Intent(getContext(), TabSwitcherWebActivity.class);
        DraggableItem safeBrowser = new DraggableItem(DraggableItem.TileTag.SAFE_BROWSER,
                getString(R.string.title_safe_browser), R.drawable.short_cut_safe_browser, safeBrowserIntent);
        mItemArray.add(new ItemEntry<>((long)3, safeBrowser));

        Intent burglarIntent = new Intent(getContext(), BurglarLoginActivity.class);
        burglarIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        DraggableItem burglar = new DraggableItem(DraggableItem.TileTag.ANTI_BURGLAR,
                getString(R.string.title_burglar), R.drawable.short_cut_privacy_protection, burglarIntent);
        mItemArray.add(new ItemEntry<>((long)4, burglar));

        Intent qrCodeIntent = new Intent(getContext(), QRCodeReadActivity.class);
        DraggableItem qrCode = new DraggableItem(DraggableItem.TileTag.QR_CODE,
                getString(R.string.title_qr_code), R.drawable.camera, qrCodeIntent);
        mItemArray.add(new ItemEntry<>((long)5, qrCode));

        Intent appLockIntent = new Intent(getContext(), AppLockPwdActivity.class);
        DraggableItem appLock = new DraggableItem(DraggableItem.TileTag.APP_LOCK,
                getString(R.string.app_lock_title), R.drawable.app_lock, appLockIntent);
        mItemArray.add(new ItemEntry<>((long)6, appLock));

        Intent appMgrIntent = new Intent(getContext(), AppManagerMainActivity.class);
        DraggableItem appMgr = new DraggableItem(DraggableItem.TileTag.APP_MANAGER,
                getString(R.string.title_app_mgr), R.drawable.shield_pkg_group_icon, appMgrIntent);
        mItemArray.add(new ItemEntry<>((long)7, appMgr));

        Intent clearIntent = new Intent(getContext(), PhoneClearMainActivity.class);
        DraggableItem clear = new DraggableItem(DraggableItem.TileTag.CLEANER,
                getString(R.string.title_phone_clear), R.drawable.main_clean_icon_pressed, clearIntent);
        mItemArray.add(new ItemEntry<>((long) 8, clear));

        Long itemNum = (long) 9;
        // The blue-light filter tile is left out only when the API level equals S (31).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.S) {
            Intent bluelightIntent = new Intent(getContext(), BlueLightCutMainActivity.class);
            DraggableItem bluelight = new DraggableItem(DraggableItem.TileTag.BLUELIGHT_FILTER,
                    getString(R.string.bluelightcut_title), R.drawable.short_cut_bluelight, bluelightIntent);
            mItemArray.add(new ItemEntry<>(itemNum, bluelight));
            itemNum++;
        }

        // The call-block tile exists only below API level O_MR1 (27).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Intent block = new Intent(getContext(), PhoneBlockMainActivity.class);
            DraggableItem blocklist = new DraggableItem(DraggableItem.TileTag.BLOCKLIST,
                    getString(R.string.title_phone_block), R.drawable.short_cut_block_call, block);
            mItemArray.add(new ItemEntry<>(itemNum, blocklist));
            itemNum++;
        }

        Intent PermissionIntent = new Intent(getContext(), PermissionActivityX.class);
        DraggableItem permissionActivity = new DraggableItem(DraggableItem.TileTag.PERMISSION_MANAGER,
                getString(R.string.app_mgr_permission_mgr), R.drawable.permission, PermissionIntent);
        mItemArray.add(new ItemEntry<>(itemNum, permissionActivity));
        itemNum++;

        // Example: on API 33 the filter tile is added with id 9 and the block tile is not. The
        // permission tile gets id 10 and itemNum becomes 11. The list now holds 11 tiles, so one
        // empty tile with id 11 is appended.
        addEmptyItem(itemNum.intValue());
    }

    // 补齐空的 tile
    private void addEmptyItem(int idx){
        // A null or empty list gets no padding, so a row made only of blank tiles is never
        // created.
        if(mItemArray == null || mItemArray.size() <= 0){
            return;
        }
        // Pads the count up to a multiple of 4. Example: 10 tiles give 4 - 2 = 2 blanks with ids
        // idx and idx+1. With 12 tiles the result is 4 - 0 = 4, which the check below turns into
        // no padding.
        int appendCnt = 4 - mItemArray.size()%4;
        if (appendCnt < 4) {
            for (int i = 0; i < appendCnt; i++) {
                // Each blank tile has the DEFAULT tag, an empty title, icon resource 0 and a null
                // Intent, and the click handler ignores that Intent.
                DraggableItem empty = new DraggableItem(DraggableItem.TileTag.DEFAULT,
                        "", 0, null);
                mItemArray.add(new ItemEntry<>((long)idx+i, empty));
            }
        }
    }

    /**
     * Drag view that copies the grabbed tile's caption and paints its item layout yellow while the
     * tile is dragged.
     */
    public static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.drag_grid_text)).getText();
            ((TextView) dragView.findViewById(R.id.drag_grid_text)).setText(text);
            dragView.findViewById(R.id.item_layout).setBackgroundColor(Color.YELLOW);
        }
    }
}
