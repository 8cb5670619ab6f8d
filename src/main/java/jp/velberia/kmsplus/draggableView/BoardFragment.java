/*
 * Shows a board of feature tiles in one draggable column, where tapping a tile opens that
 * feature's activity, along with a phone-check panel and a first-run policy overlay. onCreateView
 * configures the BoardView, its listener and callback, then runs initPhoneCheck, which ends by
 * calling checkPolicy. onActivityCreated sets the title and calls resetBoard, which clears the
 * board, installs the custom drag views and builds the column in addColumn. checkPolicy and
 * clickListener share the "agree" key in the "DataSave" preferences: true or absent shows the
 * overlay, and agreeing stores false.
 */
package jp.velberia.kmsplus.draggableView;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.mguardprooem12.R;
import com.woxthebox.draglistview.BoardView;
import com.woxthebox.draglistview.ColumnProperties;

import base.BaseActivity;

import common.InstallInfo;

import java.util.ArrayList;

import jp.velberia.kmsplus.FeatureFlags;
import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.appLock.AppLockPwdActivity;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;
import jp.velberia.kmsplus.block.PhoneBlockMainActivity;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity;
import jp.velberia.kmsplus.burglar.BurglarLoginActivity;
import jp.velberia.kmsplus.clear.PhoneClearMainActivity;
import jp.velberia.kmsplus.exam.PhoneExamMainActivity;
import jp.velberia.kmsplus.safeBrowser.TabSwitcherWebActivity;
import jp.velberia.kmsplus.traffic.TrafficDefenseMainActivity;

import pair.ItemEntry;

import com.woxthebox.draglistview.DragItem;

public class BoardFragment extends Fragment {
    /**
     * Static, so ids for header-added test items keep counting across all fragment instances; only
     * the header click in addColumn advances it.
     */
    private static int sCreatedItems;

    /**
     * When true, resetBoard leaves drag views to the library defaults and addColumn uses the grid
     * item layout with a two-span GridLayoutManager; when false, list layout and the custom drag
     * items are used.
     */
    private boolean mGridLayout;

    private BoardView mBoardView;
    /**
     * Counts columns added so far; addColumn labels the next header "Column " + (mColumns + 1) and
     * then increments it.
     */
    private int mColumns;

    /**
     * The inflated policy overlay. It stays null unless checkPolicy inflates the stub, and
     * clickListener checks for null before hiding it.
     */
    private View mRootView;

    public static BoardFragment newInstance() {
        BoardFragment dialogFragment = new BoardFragment();
        return dialogFragment;
    }

    /**
     * Builds the floating copy of a tile during an item drag. The copy takes the tile's text and
     * icon background and is sized to match the tile. Its card elevation animates up to 40 when
     * the drag starts and back down to 6 when it ends.
     */
    public static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.board_column_text)).getText();
            ((TextView) dragView.findViewById(R.id.board_column_text)).setText(text);
            Drawable dra = ((ImageView) clickedView.findViewById(R.id.board_column_image)).getBackground();
            ((ImageView) dragView.findViewById(R.id.board_column_image)).setBackground(dra);
            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            CardView clickedCard = (CardView) clickedView.findViewById(R.id.card);
            // Max elevation is raised to 40 first so the start animation can reach 40 without
            // exceeding the card's maximum.
            dragCard.setMaxCardElevation(40);
            dragCard.setCardElevation(clickedCard.getCardElevation());
            dragCard.setForeground(clickedView.getResources().getDrawable(R.drawable.draggable_card_view_drag_foreground));
        }

        @Override
        public void onMeasureDragView(View clickedView, View dragView) {
            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            CardView clickedCard = (CardView) clickedView.findViewById(R.id.card);
            // The floating card is grown by any padding difference so its content area equals the
            // tile's. Example: drag paddings 10+10 and tile paddings 4+4 give widthDiff =
            // (10-4)+(10-4) = 12, so a 300 px tile yields a 312 px copy.
            int widthDiff = dragCard.getPaddingLeft() - clickedCard.getPaddingLeft() + dragCard.getPaddingRight() - clickedCard.getPaddingRight();
            int heightDiff = dragCard.getPaddingTop() - clickedCard.getPaddingTop() + dragCard.getPaddingBottom() - clickedCard.getPaddingBottom();
            int width = clickedView.getMeasuredWidth() + widthDiff;
            int height = clickedView.getMeasuredHeight() + heightDiff;
            dragView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

            // EXACTLY specs force the measured size to the computed width and height, matching the
            // layout params set just above.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            dragView.measure(widthSpec, heightSpec);
        }

        @Override
        public void onStartDragAnimation(View dragView) {
            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            // ObjectAnimator finds setCardElevation from the property name and animates from the
            // current elevation to 40 over 250 ms, slowing toward the end.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.getCardElevation(), 40);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250);
            anim.start();
        }

        @Override
        public void onEndDragAnimation(View dragView) {
            final CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            // Animates back from the current elevation to 6 with the same timing, so the card
            // settles lower than at the peak of the drag.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.getCardElevation(), 6);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250);
            anim.start();
        }
    }

    /**
     * Builds the floating copy of a whole column: its header text, its item count, and one
     * text-only row for each list child. setSnapToTouch(false) keeps the copy from jumping to the
     * touch point, and the copy shrinks to 90% while dragged.
     */
    public static class MyColumnDragItem extends DragItem {

        public MyColumnDragItem(Context context, int layoutId) {
            super(context, layoutId);

            setSnapToTouch(false);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Assumes the column view is a LinearLayout with the header at child 0 and the
            // RecyclerView at child 1; any other structure throws ClassCastException.
            View clickedColumnView = ((LinearLayout) clickedView).getChildAt(0);
            RecyclerView clickedList = (RecyclerView) ((LinearLayout) clickedView).getChildAt(1);
            View dragColumnView = dragView.findViewById(R.id.drag_header);
            LinearLayout dragList = (LinearLayout) dragView.findViewById(R.id.drag_list);

            // Backgrounds are copied only when present, so the drag layout keeps its own
            // background otherwise.
            Drawable background = ((LinearLayout) clickedView).getBackground();
            if (background != null) {
                dragView.setBackground(background);
            }

            background = clickedList.getBackground();
            if (background != null) {
                dragList.setBackground(background);
            }
            // Rows from an earlier bind are removed so they don't pile up in the copy.
            dragList.removeAllViews();

            ((TextView) dragColumnView.findViewById(R.id.drag_column_header_text)).setText(
                    ((TextView) clickedColumnView.findViewById(R.id.drag_column_header_text)).getText());
            ((TextView) dragColumnView.findViewById(R.id.drag_column_header_item_count)).setText(
                    ((TextView) clickedColumnView.findViewById(R.id.drag_column_header_item_count)).getText());

            // getChildCount covers only the rows the RecyclerView currently has attached, so
            // off-screen tiles are missing from the copy, and only text is copied, not icons.
            for (int i = 0; i < clickedList.getChildCount(); i++) {
                View newView = View.inflate(dragView.getContext(), R.layout.layout_draggable_board_column_item, null);
                ((TextView) newView.findViewById(R.id.board_column_text)).setText(
                        ((TextView) clickedList.getChildAt(i).findViewById(R.id.board_column_text)).getText());
                dragList.addView(newView);
            }

            // The pivot at top-centre makes the 0.9 scale shrink toward the middle of the top
            // edge; a 600 px wide column gets pivotX 300.
            dragView.setPivotY(0);
            dragView.setPivotX(clickedView.getMeasuredWidth() / 2);
        }

        @Override
        public void onStartDragAnimation(View dragView) {
            super.onStartDragAnimation(dragView);
            dragView.animate().scaleX(0.9f).scaleY(0.9f).start();
        }

        @Override
        public void onEndDragAnimation(View dragView) {
            super.onEndDragAnimation(dragView);
            dragView.animate().scaleX(1f).scaleY(1f).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options-menu callbacks are enabled, but every menu method below only defers to super.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_draggable_board, container, false);
        mBoardView = (BoardView) layout.findViewById(R.id.board_view);
        // Columns snap to the centre while scrolling and dragging in portrait; landscape snapping
        // is turned off.
        mBoardView.setSnapToColumnsWhenScrolling(true);
        mBoardView.setSnapToColumnWhenDragging(true);
        mBoardView.setSnapDragItemToTouch(true);
        mBoardView.setSnapToColumnInLandscape(false);
        mBoardView.setColumnSnapPosition(BoardView.ColumnSnapPosition.CENTER);

        mBoardView.setBoardListener(new BoardView.BoardListener() {

            @Override
            public void onItemDragStarted(int column, int row) {
            }

            @Override
            public void onItemDragEnded(int fromColumn, int fromRow, int toColumn, int toRow) {
            }

            @Override
            public void onItemChangedPosition(int oldColumn, int oldRow, int newColumn, int newRow) {
            }

            // When an item moves between columns, both headers' counts are refreshed from their
            // adapters' current item counts.
            @Override
            public void onItemChangedColumn(int oldColumn, int newColumn) {
                TextView itemCount1 = (TextView) mBoardView.getHeaderView(oldColumn).findViewById(R.id.drag_column_header_item_count);
                itemCount1.setText(String.valueOf(mBoardView.getAdapter(oldColumn).getItemCount()));
                TextView itemCount2 = (TextView) mBoardView.getHeaderView(newColumn).findViewById(R.id.drag_column_header_item_count);
                itemCount2.setText(String.valueOf(mBoardView.getAdapter(newColumn).getItemCount()));
            }

            @Override
            public void onFocusedColumnChanged(int oldColumn, int newColumn) {
            }

            @Override
            public void onColumnDragStarted(int position) {
            }

            @Override
            public void onColumnDragChangedPosition(int oldPosition, int newPosition) {
            }

            @Override
            public void onColumnDragEnded(int fromPosition, int toPosition) {
            }
        });

        // Every item and column may be dragged and dropped anywhere; no position is refused.
        mBoardView.setBoardCallback(new BoardView.BoardCallback() {
            @Override
            public boolean canDragItemAtPosition(int column, int row) {
                return true;
            }

            @Override
            public boolean canDropItemAtPosition(int oldColumn, int oldRow, int newColumn, int newRow) {
                return true;
            }

            @Override
            public boolean canDragColumnAtPosition(int index) {
                return true;
            }

            @Override
            public boolean canDropColumnAtPosition(int oldIndex, int newIndex) {
                return true;
            }
        });

        // initPhoneCheck needs only the inflated layout, so it runs here; the board's tiles are
        // filled later in onActivityCreated.
        initPhoneCheck(layout);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).getTitleBar().setTitleText("Board");
        // resetBoard waits until the activity exists because the drag items and header are built
        // from getActivity().
        resetBoard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private void resetBoard() {
        mBoardView.clearBoard();
        // The custom drag views are created only in list mode; null hands the drag view back to
        // BoardView's default.
        mBoardView.setCustomDragItem(mGridLayout ? null : new MyDragItem(getActivity(), R.layout.layout_draggable_board_column_item));
        mBoardView.setCustomColumnDragItem(mGridLayout ? null : new MyColumnDragItem(getActivity(), R.layout.layout_draggable_column_scroll));
        addColumn();
    }

    private void addColumn() {
        // Keys start at 0 and rise by one for each tile in this order, so each entry has a
        // distinct id: keys 0 to 9 below API 27, 0 to 8 otherwise.
        final ArrayList<ItemEntry<Long, Object>> mItemArray = new ArrayList<>();
        Intent intent;
        DraggableItem draggableItem;
        int key = 0;
        intent = new Intent(getContext(), AntiScanMainActivity.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.ANTI_VIRUS, getString(R.string.anti_scan), R.drawable.short_cut_anti_scan, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), TrafficDefenseMainActivity.class);
        // The title resource may hold a line break for other screens; it is removed so the tile
        // label is a single line.
        draggableItem = new DraggableItem(DraggableItem.TileTag.PACKET_CHECKER, getString(R.string.title_net_traffic_defense).replace("\n", ""), R.drawable.short_cut_flow_traffic, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), TabSwitcherWebActivity.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.SAFE_BROWSER, getString(R.string.title_safe_browser).replace("\n", ""), R.drawable.short_cut_safe_browser, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), BurglarLoginActivity.class);
        // setFlags replaces every flag on the intent with this value rather than adding to it.
        intent.setFlags(0x40000000);
        draggableItem = new DraggableItem(DraggableItem.TileTag.ANTI_BURGLAR, getString(R.string.title_burglar), R.drawable.short_cut_privacy_protection, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), PermissionActivityX.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.PERMISSION_MANAGER, getString(R.string.app_mgr_permission_mgr), R.drawable.permission, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), AppLockPwdActivity.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.APP_MANAGER, getString(R.string.app_lock_title), R.drawable.app_lock, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), AppManagerMainActivity.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.APP_MANAGER, getString(R.string.title_app_mgr), R.drawable.shield_pkg_group_icon, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), PhoneClearMainActivity.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.CLEANER, getString(R.string.title_phone_clear), R.drawable.main_clean_icon_pressed, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        intent = new Intent(getContext(), BlueLightCutMainActivity.class);
        draggableItem = new DraggableItem(DraggableItem.TileTag.BLUELIGHT_FILTER, getString(R.string.bluelightcut_title), R.drawable.short_cut_bluelight, intent);
        mItemArray.add(new ItemEntry((long) key++, draggableItem));
        // The block-list tile is added only below API 27, so the column holds 10 tiles there and 9
        // on newer releases.
        if (Build.VERSION.SDK_INT < 27) {
            intent = new Intent(getContext(), PhoneBlockMainActivity.class);
            draggableItem = new DraggableItem(DraggableItem.TileTag.BLOCKLIST, getString(R.string.title_phone_block), R.drawable.short_cut_block_call, intent);
            mItemArray.add(new ItemEntry((long) key++, draggableItem));
        }

        ItemAdapter listAdapter = new ItemAdapter(mItemArray,
                mGridLayout ? R.layout.grid_item : R.layout.layout_draggable_board_column_item,
                R.id.board_column_item_layout, true);
        final View header = View.inflate(getActivity(), R.layout.layout_draggable_board_column_header, null);
        ((TextView) header.findViewById(R.id.drag_column_header_text)).setText("Column " + (mColumns + 1));
        ((TextView) header.findViewById(R.id.drag_column_header_item_count)).setText(
                new StringBuilder().append("").append(6).toString());

        // Tapping the header adds a "Test n" entry at row 0 of that header's column, with n taken
        // from sCreatedItems, and then writes mItemArray.size() into the count text.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = sCreatedItems++;
                ItemEntry<Long, String> item = new ItemEntry<>(id, "Test " + id);
                mBoardView.addItem(mBoardView.getColumnOfHeader(v), 0, item, true);
                TextView itemCount = (TextView) header.findViewById(R.id.drag_column_header_item_count);
                itemCount.setText(String.valueOf(mItemArray.size()));
            }
        });

        // The header is hidden but is still passed below as both the column header and the column
        // drag handle.
        header.setVisibility(View.GONE);

        // GridLayoutManager extends LinearLayoutManager, so one variable holds either: two tiles
        // per row in grid mode, a vertical list otherwise.
        LinearLayoutManager layoutManager = mGridLayout ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());
        ColumnProperties dragListConfig = ColumnProperties.Builder.newBuilder(listAdapter).setLayoutManager(layoutManager).setHasFixedItemSize(true).setHeader(header).setColumnDragView(header).build();

        listAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onClick(Intent intent) {
                // Entries whose intent is null do nothing when tapped instead of being passed to
                // startActivity.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        mBoardView.addColumn(dragListConfig);
        // Incremented only after the column is added, so the header built above used the old
        // count.
        mColumns++;
    }

    private void initPhoneCheck(View rootView) {
        ImageView iv_main_phone_check = (ImageView) rootView.findViewById(R.id.main_phone_check);
        iv_main_phone_check.setBackgroundResource(R.drawable.circle);

        TextView tv_main_phone_check_desc = (TextView) rootView.findViewById(R.id.main_phone_check_desc);
        // Either flag switches the description text to white; otherwise the layout's own colour
        // stays.
        if (FeatureFlags.isOem12() || FeatureFlags.useWhiteText()) {
            tv_main_phone_check_desc.setTextColor(getResources().getColor(R.color.white));
        }
        String desc = getString(R.string.phone_safe_install_day);
        int days = InstallInfo.getInstance(getContext()).getInstallDays();
        // The string resource is a format pattern that receives the install-day count; with 12
        // days, the number 12 is placed into the pattern.
        tv_main_phone_check_desc.setText(String.format(desc, days));

        Button checkButton = (Button) rootView.findViewById(R.id.main_phone_check_button);
        checkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent checkIntent = new Intent(getContext(), PhoneExamMainActivity.class);
                startActivity(checkIntent);
            }

        });

        // checkPolicy runs last because it may inflate the overlay stub inside this same root
        // view.
        checkPolicy(rootView);
    }

    /**
     * One listener serves the overlay's background layout and both buttons. The background's id
     * matches neither case, so clicks on it only consume the touch.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.agree_policy:
                    if (mRootView != null) {
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataSave",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Storing false is what hides the overlay next time: checkPolicy shows it
                        // only when "agree" reads true. apply() writes asynchronously.
                        editor.putBoolean("agree", false);
                        editor.apply();
                        mRootView.setVisibility(View.GONE);
                        FeatureFlags.onPolicyAgreed();
                    }
                    break;
                // Disagreeing finishes the host activity without storing anything, so the overlay
                // appears again on the next launch.
                case R.id.disagree_policy: {
                    getActivity().finish();
                    break;
                }
            }
        }
    };

    private void checkPolicy(View rootView) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // A missing key defaults to true, so the overlay is shown on first run and on every later
        // run until the agree button stores false.
        if (sharedPreferences.getBoolean("agree", true)) {
            ViewStub viewStub = rootView.findViewById(R.id.policy);
            // ViewStub.inflate swaps the stub for its layout and works only once per stub; each
            // new layout from onCreateView brings its own stub.
            mRootView = viewStub.inflate();
            TextView agreeBtn = mRootView.findViewById(R.id.agree_policy);
            TextView disAgreeBtn = mRootView.findViewById(R.id.disagree_policy);
            TextView personalPolicy = mRootView.findViewById(R.id.text_personal_policy);
            TextView tv = mRootView.findViewById((R.id.text_kingsoft_policy));
            TextView tvDetail = mRootView.findViewById(R.id.policy_content);
            RelativeLayout layout = mRootView.findViewById(R.id.policy);
            // The first matching flag wins. Only the first branch changes the personal-policy
            // text, and with no flag matching, the layout's own texts remain.
            if (FeatureFlags.isOem5Kms()) {
                personalPolicy.setText(R.string.personal_policy_oem5kms);
                tv.setText(R.string.kingsoft_policy_oem5_kms);
                tvDetail.setText(R.string.detail_oem5kms);
            } else if (FeatureFlags.isOem51()) {
                tv.setText(R.string.kingsoft_policy_oem51);
                tvDetail.setText(R.string.detail_oem51);
            } else if (FeatureFlags.isOem12()) {
                tv.setText(R.string.kingsoft_policy_oem12);
                tvDetail.setText(R.string.detail_oem12);
            } else if (FeatureFlags.isOemTone()) {
                tv.setText(R.string.kingsoft_policy_oemTone);
                tvDetail.setText(R.string.detail_oemTone);
            } else if (FeatureFlags.isOemOnlyTablet()) {
                tv.setText(R.string.kingsoft_policy_oemOnlyTablet);
                tvDetail.setText(R.string.detail_oemOnlyTablet);
            }
            layout.setOnClickListener(clickListener);
            agreeBtn.setOnClickListener(clickListener);
            disAgreeBtn.setOnClickListener(clickListener);
            // LinkMovementMethod makes the links inside these two texts respond to taps.
            personalPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
