/*
 * Lists the bookmarks stored in BookmarkDatabase and lets the user add, edit, delete one, delete
 * the checked ones or clear them all, and opens a tapped bookmark in the browser screen. The
 * activity and its adapter share one list object, so each change made here to that list (clear,
 * remove, add, field updates) is followed by notifyDataSetChanged to redraw the rows. onCreate
 * must bind views before the adapter is set on the RecyclerView, and must load bookmarks before
 * the adapter is built, because the adapter keeps the reference it is given. Adding and editing go
 * to EditBookmarkActivity with request code 1000 and come back through onActivityResult with
 * result code 1001.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.mguardprooem12.R;

import data.BookmarkDatabase;
import data.BookmarkItem;

import common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class WebBookmarkListActivity extends BaseActivity {

    public final String TAG = "WebBookmarkListActivity";
    /**
     * Shared with the adapter; each item's checked flag, set from its row checkbox, decides what
     * the multiple-delete button removes.
     */
    public List<BookmarkItem> bookmarks;
    public BookmarkAdapter adapter;
    public RecyclerView recyclerView;
    public Button multipleDeleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_web_bookmarklist);
        setTitleText(getString(R.string.title_bookmark));

        // bindViews must come first because setupRecyclerView uses the recyclerView field it
        // fills, and loadBookmarks must come before setupRecyclerView so the adapter receives the
        // loaded list rather than null.
        bindViews();
        loadBookmarks();
        setupRecyclerView();
    }

    public final void loadBookmarks() {
        bookmarks = new ArrayList<>();
        // The list returned by queryAll replaces the empty one and becomes the shared list; later
        // code adds to, removes from and clears it, so it must be modifiable. Calling this again
        // after setupRecyclerView would leave the adapter holding the old list.
        bookmarks = BookmarkDatabase.queryAll(getBaseContext());
    }

    public final void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter keeps this same list reference rather than its own copy, which is why edits
        // to bookmarks in this class show up in the rows.
        adapter = new BookmarkAdapter(this, bookmarks);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_bookmarklist_menu, menu);

        int bookmarksize = bookmarks.size();
        // The clear-all item is found by its position, index 1 of the inflated menu, so this
        // depends on the order of items in the menu resource. It is shown only when at least one
        // bookmark was loaded.
        MenuItem clearMenuItem = menu.getItem(1);
        if (bookmarksize > 0) {
            clearMenuItem.setVisible(true);
        } else {
            clearMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.bookmark_add) {
            Intent intent = new Intent(this, EditBookmarkActivity.class);

            // The "mode" extra comes back unchanged in the result and selects the add or edit
            // branch in onActivityResult.
            intent.putExtra("mode", "add");
            startActivityForResult(intent, 1000);
            return true;
        } else if (id == R.id.bookmark_delete_all) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_bookmark);
            builder.setMessage(R.string.bookmark_delete_confirm_message);
            builder.setPositiveButton(R.string.enter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Only a positive return shows the toast and empties the list, so if
                            // nothing was deleted the rows stay as they are.
                            int ret = BookmarkDatabase
                                    .deleteAll(getBaseContext());
                            if (ret > 0) {
                                Toast.makeText(
                                        getBaseContext(),
                                        R.string.bookmark_finish_delete_all,
                                        Toast.LENGTH_SHORT).show();
                                bookmarks.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancer,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            // The dialog cannot be dismissed by back or an outside tap; the user must choose one
            // of the two buttons.
            builder.setCancelable(false);
            builder.show();
        }

        // The add branch returns true itself; the clear-all branch falls through to here after
        // showing the dialog.
        return super.onOptionsItemSelected(item);
    }

    public final void showItemMenu(View view, BookmarkItem bookmark) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.web_bookmarklist_edit_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.bookmark_popmenu_edit) {
                            Intent intent = new Intent(
                                    WebBookmarkListActivity.this,
                                    EditBookmarkActivity.class);
                            intent.putExtra("mode", "edit");
                            // The whole item is passed, and onActivityResult reads it back with
                            // getSerializableExtra, so BookmarkItem must be Serializable.
                            intent.putExtra("item", bookmark);

                            startActivityForResult(intent, 1000);
                        } else if (id == R.id.bookmark_popmenu_delete) {
                            // The row is removed from the list only when the database reports
                            // success; List.remove(Object) removes the first element equal to this
                            // item.
                            if (BookmarkDatabase.delete(
                                    getBaseContext(), bookmark)) {
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.deleted_danger_app),
                                        Toast.LENGTH_SHORT).show();
                                bookmarks.remove(bookmark);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                });


        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // The request code is not checked, so add and edit results both arrive here; with result
        // code 1001, data must be non-null and carry "item" and "mode", or the calls below throw.
        if (resultCode == 1001) {
            BookmarkItem item = (BookmarkItem) data
                    .getSerializableExtra("item");
            String mode = data.getStringExtra("mode");
            if (mode.equals("edit")) {
                // The matching entry is found by id, and only its name and URL are copied onto it,
                // so the existing object and its checked flag stay in place.
                for (int i = 0; i < bookmarks.size(); i++) {
                    if (bookmarks.get(i).getId() == item
                            .getId()) {
                        bookmarks.get(i).setName(
                                item.getName());
                        bookmarks.get(i).setUrl(
                                item.getUrl());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if (mode.equals("add")) {
                // A new item is appended at the end of the list, whatever order queryAll used.
                bookmarks.add(item);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public final void bindViews() {
        recyclerView = findViewById(R.id.bookmark_recycler_view);
        multipleDeleteButton = findViewById(R.id.bookmark_multiple_delete);
        multipleDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are collected as strings for deleteByIds, while the matching items are
                // gathered in parallel only to count the selection.
                if (bookmarks != null) {
                    ArrayList<String> ids = new ArrayList<String>();
                    ArrayList<BookmarkItem> chooseitems = new ArrayList<BookmarkItem>();

                    for (int i = 0; i < bookmarks.size(); i++) {
                        if (bookmarks.get(i).isChecked()) {
                            ids.add(String.valueOf(bookmarks.get(i).getId()));
                            chooseitems.add(bookmarks.get(i));
                        }
                    }

                    // With nothing checked, a toast is shown and no database call is made.
                    if (chooseitems.size() == 0) {
                        Toast.makeText(
                                getBaseContext(),
                                getString(R.string.sms_tip_no_select),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (BookmarkDatabase.deleteByIds(getBaseContext(), ids)) {

                        Toast.makeText(getBaseContext(),
                                getString(R.string.deleted_danger_app),
                                Toast.LENGTH_SHORT).show();

                        // The loop runs backwards so removals do not shift unvisited items. With
                        // [A checked, B checked], a forward loop would remove A at index 0, move B
                        // to index 0, then step to index 1 and end with B left in the list.
                        for (int i = bookmarks.size() - 1; i >= 0; i--) {
                            if (bookmarks.get(i).isChecked()) {
                                bookmarks.remove(bookmarks.get(i));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Renders each bookmark as a row with name, URL, checkbox and a menu icon, and passes taps
     * back to the activity's methods.
     */
    public class BookmarkAdapter extends RecyclerView.Adapter {
        public Context context;
        public List<BookmarkItem> bookmarks;


        public BookmarkAdapter(Context context, List<BookmarkItem> bookmarks) {
            this.context = context;
            this.bookmarks = bookmarks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_web_bookmark_item, parent, false);
            BookmarkViewHolder viewHolder = new BookmarkViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // position is captured only for the log lines below; the listeners act on the bookmark
            // object bound here.
            final BookmarkItem bookmark = bookmarks.get(position);

            final BookmarkViewHolder bookmarkViewHolder = (BookmarkViewHolder) holder;
            bookmarkViewHolder.nameView.setText(bookmark.getName());
            bookmarkViewHolder.urlView.setText(bookmark.getUrl());
            // The box shows the item's checked flag. On a recycled holder, the listener from the
            // previous binding is detached first, so that earlier bookmark's checked flag is
            // left as it is.
            bookmarkViewHolder.checkBox.setOnCheckedChangeListener(null);
            bookmarkViewHolder.checkBox.setChecked(bookmark.isChecked());

            bookmarkViewHolder.popMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "clicked image: " + position);
                    showItemMenu(v, bookmark);

                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "clicked item: " + position);

                    // Tapping a row opens the browser screen with the bookmark's URL and a
                    // "bookmark" return type. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
                    // existing browser instance, and finish closes this list.
                    Intent intent = new Intent(WebBookmarkListActivity.this, TabSwitcherWebActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(BookmarkDatabase.EXTRA_URL, bookmark
                            .getUrl());
                    intent.putExtra("return_type", "bookmark");
                    startActivity(intent);
                    finish();
                }
            });

            // Attaching the listener only after setChecked means the programmatic update above
            // fires no callback into the item.
            bookmarkViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checked state lives on the item, not the view, so it survives scrolling
                    // and rebinding.
                    bookmark.setChecked(isChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        public class BookmarkViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView urlView;
            public CheckBox checkBox;
            public ImageView popMenuView;

            /**
             * The four child views are looked up once per holder and reused on every rebind.
             */
            public BookmarkViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.web_bookmark_listview_item_name);
                urlView = view.findViewById(R.id.web_bookmark_listview_item_url);
                checkBox = view.findViewById(R.id.web_bookrmark_listview_item_checked);
                popMenuView = view.findViewById(R.id.web_bookmark_listview_item_popmenu);
                popMenuView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The icon's background switches to the selected drawable on press and
                        // back on release. Every path returns false, so the touch is not consumed
                        // and the click listener set in onBindViewHolder still opens the popup
                        // menu.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Log.d(TAG, "imageview touch: ");
                                popMenuView.setBackgroundResource(R.drawable.bookmark_setting_selected);
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                                popMenuView.setBackgroundResource(R.drawable.bookmark_setting_unselect);
                                break;
                            default:
                                return false;
                        }
                        return false;
                    }
                });
            }
        }
    }
}
