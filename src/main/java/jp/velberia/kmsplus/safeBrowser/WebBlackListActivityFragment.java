/*
 * Lists the stored blacklist in a SlideDeleteListView backed by BlacklistListAdapter. onCreateView
 * loads the list from UrlConstants once and wires three paths. A slide-to-remove callback and a
 * context-menu listener both delete through UrlConstants and then remove the row from the adapter.
 * A row tap opens EditBlackListActivity in edit mode. onActivityResult is empty, so results from
 * that editor do not change the list here.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ikingsoftjp.mguardprooem12.R;

import e3.BlacklistListAdapter;
import e3.BlacklistItem;
import e3.UrlConstants;

import java.util.ArrayList;

public class WebBlackListActivityFragment extends Fragment {
    public SlideDeleteListView listView;
    public BlacklistListAdapter adapter;
    /**
     * Loaded once in onCreateView and given to the adapter; positions reported by the list view
     * are used to index it directly.
     */
    public ArrayList<BlacklistItem> items;

    public final String tag = "WebBlackListFragment";
    public WebBlackListActivityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_blacklist_fragment, container, false);
        listView = (SlideDeleteListView) view.findViewById(R.id.list_view);
        items = UrlConstants.getBlacklist(getContext());
        adapter = new BlacklistListAdapter(getActivity(),  items);
        listView.setAdapter(adapter);
        listView.setRemoveListener(new SlideDeleteListView.RemoveListener() {
            @Override
            public void onRemove(SlideDeleteListView.ItemView view, int position) {
                BlacklistItem item = items.get(position);
                if(UrlConstants.deleteItem(getContext(), item)){
                    Toast.makeText(getContext(), getString(R.string.deleted_danger_app), Toast.LENGTH_SHORT).show();
                    // Storage is updated first, and the row leaves the adapter only on success, at
                    // the list position less any header views; for example, position 3 with one
                    // header becomes adapter index 2.
                    adapter.removeItem(position-listView.getHeaderViewsCount());
                }
            }
        });

        listView.setSelector(R.drawable.web_blacklist_item_bg);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//onItemClick　点选单个项目
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BlacklistItem clickedItem = items.get(position);
                //启动编辑界面，跳转到编辑界面
                Intent intent = new Intent(getContext(), EditBlackListActivity.class);
                intent.putExtra("mode", "edit");
                intent.putExtra("item", clickedItem);
                // startActivityForResult is called on the fragment, so the result is delivered to
                // this fragment's onActivityResult.
                startActivityForResult(intent, 1000);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves long presses unconsumed, so the list view's default
                // long-press handling can still run.
                return false;
            }
        });

        return view;
    }

    /**
     * Handles only the menu item with id 0, reading the row position from the
     * AdapterContextMenuInfo attached to it; it returns false in every case, so the click is not
     * reported as consumed.
     */
    public MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int menuItemId = menuItem.getItemId();
            if(menuItemId==0){
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
                int clickItemPosition = menuInfo.position;
                Log.d(tag, "clicked item "+clickItemPosition);
                // As in the slide path, the row leaves the adapter only if the storage delete
                // succeeds, with the header count subtracted from the position.
                if(UrlConstants.deleteItem(getContext(), items.get(clickItemPosition))){
                    Toast.makeText(getContext(),getString(R.string.deleted_danger_app), Toast.LENGTH_SHORT).show();
                    adapter.removeItem(clickItemPosition-listView.getHeaderViewsCount());
                }
            }
            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
