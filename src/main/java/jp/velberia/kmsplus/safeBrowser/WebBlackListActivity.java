/*
 * Shows the stored URL blacklist in a RecyclerView and lets the user add, edit, delete one entry,
 * delete the checked entries, or delete all of them. onCreate loads the list from UrlConstants and
 * hands that same list object to the inner adapter, so later handlers change the list in place and
 * then call notifyDataSetChanged to redraw. Adding and editing go to EditBlackListActivity with a
 * "mode" extra, and onActivityResult merges the returned item back when resultCode is 1001. Each
 * delete path calls UrlConstants first and changes the on-screen list only when that call reports
 * success.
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

import e3.BlacklistItem;
import e3.UrlConstants;

import h2.BaseActivity2;

import java.util.ArrayList;
import java.util.List;

public class WebBlackListActivity extends BaseActivity2 {
    /**
     * Backing list shared with the adapter; loadItems sets it, and the delete, edit and add
     * handlers change it in place so the adapter sees the changes.
     */
    public List<BlacklistItem> items;
    public BlackListAdapter adapter;
    public final String tag = "WebBlackListActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_web_blacklist);
        setTitleText(getString(R.string.title_blacklist));
        // initViews must run before setupRecycler, which uses the recyclerView it finds; loadItems
        // must also run first, or the adapter would get a null list.
        initViews();
        loadItems();
        setupRecycler();
    }

    public final void loadItems(){
        items = new ArrayList<>();
        // The list returned by UrlConstants replaces the empty one made above, and this is the
        // object later passed to the adapter.
        items = UrlConstants.getBlacklist(this.getBaseContext());
    }

    public RecyclerView recyclerView;

    public final void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps this same list reference, so later in-place changes to items only need
        // notifyDataSetChanged.
        adapter = new BlackListAdapter(this,  items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each row shows a name, a URL, a checkbox and an icon that opens showPopupMenu for that row's
     * item.
     */
    public class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.ItemViewHolder> {

        public Context context;
        public List<BlacklistItem> items;

        public BlackListAdapter(Context context, List<BlacklistItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.web_blacklist_listview_item, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // Rebinding shows the checkbox as the item's checked flag. The checked state that the multiple
            // delete reads lives on the BlacklistItem, set by the listener below.
            final BlacklistItem item = items.get(position);
            holder.nameView.setText(item.getItemName());
            holder.urlView.setText(item.getItemUrl());
            // The old listener is cleared first because holders are recycled: without this,
            // setChecked below would fire the listener still bound to the previous item and
            // overwrite that item's flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isChecked());

            holder.popMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time and used only for logging; the menu acts
                    // on the captured item.
                    Log.d(tag, "clicked image: "+position);
                    showPopupMenu(v, item);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(tag, "clicked item: "+position);
                }
            });

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public TextView urlView;
            public CheckBox checkBox;
            public ImageView popMenuButton;

            /**
             * Looks up the four row views once per holder, so binding does not repeat
             * findViewById.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.web_blacklist_listview_item_name);
                urlView = (TextView) itemView.findViewById(R.id.web_blacklist_listview_item_url);
                checkBox = (CheckBox) itemView.findViewById(R.id.web_blacklist_listview_item_checked);
                popMenuButton = (ImageView) itemView.findViewById(R.id.web_blacklist_listview_item_popmenu);
            }
        }
    }

    /**
     * Edit opens the editor with request code 1000; delete removes the item from storage and, only
     * if that succeeds, from the shared list.
     */
    public final void showPopupMenu(View v, final BlacklistItem item) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater()
                .inflate(R.menu.web_blacklist_edit_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.blacklist_popmenu_edit:
                        Intent intent = new Intent(getBaseContext(), EditBlackListActivity.class);
                        intent.putExtra("mode", "edit");
                        // The whole item is passed as a Serializable extra; onActivityResult later
                        // matches the returned copy by id rather than by object identity.
                        intent.putExtra("item", item);
                        startActivityForResult(intent, 1000);
                        break;
                    case R.id.blacklist_popmenu_delete:
                        if(UrlConstants.deleteItem(getBaseContext(), item)){
                            Toast.makeText(getBaseContext(), getString(R.string.deleted_danger_app), Toast.LENGTH_SHORT).show();
                            // remove(Object) drops the first element that matches item by equals;
                            // because item was taken from this list at bind time, that is normally
                            // the same entry.
                            items.remove(item);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
                // Returning true marks every click as handled, including ids not matched above.
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(tag, "onActivityResult");
        // Only resultCode 1001 is acted on, and requestCode is not checked, so both the add and
        // edit launches (both request code 1000) end up here.
        if(resultCode==1001){
            BlacklistItem uu = (BlacklistItem) data.getSerializableExtra("item");
            String mode = data.getStringExtra("mode");
            // An edited item is found by id, and only its name and URL are copied over, so its
            // checked flag and position stay as they were; for example, a returned id 7 updates
            // whichever entry has id 7.
            if(mode.equals("edit")) {//如果是编辑了，那么刷新当前列表里对应的位置
                for(int i=0;i<items.size();i++) {
                    if(items.get(i).getId()==uu.getId()){
                        items.get(i).setItemName(uu.getItemName());
                        items.get(i).setItemUrl(uu.getItemUrl());
                        if(adapter!=null) adapter.notifyDataSetChanged();
                    }
                }
            }else if(mode.equals("add")){//如果是新增了，那么列表里增加一项
                // A new item is appended at the end of the list.
                items.add(uu);
                if(adapter!=null) adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_blacklist_menu, menu);
        // The menu item at index 1 is shown only when the list has entries: with 0 items it is
        // hidden, and with 1 or more it is visible.
        int count = items.size();
        MenuItem item = menu.getItem(1);
        if(count>0) {
            item.setVisible(true);
        }else {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Add launches the editor with mode "add" and no item; the new entry comes back through
        // onActivityResult.
        if(id == R.id.blacklist_add){
            Intent intent = new Intent(this, EditBlackListActivity.class);
            intent.putExtra("mode", "add");
            startActivityForResult(intent, 1000);
            return true;
        }
        else if(id == R.id.blacklist_delete_all){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.title_blacklist);
            dialog.setMessage(R.string.blacklist_delete_confirm_message);
            dialog.setPositiveButton(R.string.enter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // deleteAll's return value is treated as a count of deleted rows; when
                            // it is 0, the list on screen is left unchanged and no message is
                            // shown.
                            int count = UrlConstants.deleteAll(getBaseContext());
                            if(count>0){
                                Toast.makeText(getBaseContext(), R.string.blacklist_finish_delete_all, Toast.LENGTH_SHORT).show();
                                items.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

            dialog.setNegativeButton(R.string.cancer,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // The dialog cannot be dismissed with back or an outside touch, so the user must pick
            // confirm or cancel.
            dialog.setCancelable(false);

            dialog.show();
        }

        // The delete-all branch falls through to the superclass call after showing the dialog;
        // only the add branch returns early.
        return super.onOptionsItemSelected(item);
    }

    public Button multipleDeleteButton;

    public final void initViews(){
        recyclerView = (RecyclerView) findViewById(R.id.blacklist_recycler_view);

        multipleDeleteButton = (Button) findViewById(R.id.blacklist_multiple_delete);
        multipleDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for item in list, remove the selected
                if (items != null) {
                    // ids holds the checked items' ids as strings for the storage call;
                    // removeItems is used only to detect that nothing was checked.
                    ArrayList<String> ids = new ArrayList<>();
                    List<BlacklistItem> removeItems = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isChecked()) {// selected
                            ids.add(String.valueOf(items.get(i).getId()));
                            removeItems.add(items.get(i));
                        }
                    }
                    // With nothing checked, the user gets a hint and no storage call is made.
                    if(removeItems.size()==0){
                        Toast.makeText(getBaseContext(), getString(R.string.sms_tip_no_select), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(UrlConstants.deleteItems(getBaseContext(), ids)){
                        Toast.makeText(getBaseContext(), getString(R.string.deleted_danger_app), Toast.LENGTH_SHORT).show();
                        // The loop runs from the end so that removing an element does not shift
                        // the indexes still to be visited; a forward loop would skip the entry
                        // after each removal, so two adjacent checked rows at 2 and 3 would leave
                        // row 3 behind.
                        for (int i = items.size() - 1; i >= 0; i--) {
                            if (items.get(i).isChecked()) {
                                items.remove(items.get(i));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
