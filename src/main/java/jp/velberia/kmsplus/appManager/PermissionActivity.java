/*
 * Lists the apps whose package names arrive in the "pkgs" extra, showing each app's label and icon
 * sorted by label, with the "intro" extra as header text. Tapping a row remembers it in
 * selectedItem and starts the intent ProcessUtil builds for that package with
 * startActivityForResult. When that screen returns, the row is dropped if the package is no longer
 * installed. onCreate must read the extras before setupHeader runs, because setupHeader reads
 * intent and packageNames.
 */
package jp.velberia.kmsplus.appManager;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.procesManager.ProcessUtil;

public class PermissionActivity extends BaseActivity {

    Intent intent;
    ArrayList<String> packageNames;
    ListView listView;
    SimpleAdapter adapter;
    ArrayList<HashMap<String, Object>> items;
    /**
     * Tags the launch in onItemClick so onActivityResult can ignore results started by anything
     * else.
     */
    final int requestCode = 1;
    /**
     * Set by a row click and read when the launched screen returns. It stays null until the first
     * click.
     */
    HashMap<String, Object> selectedItem;
    String title2;

    private void setupHeader() {
        //initialize introduction
        TextView tvIntroduce = (TextView) findViewById(R.id.tv_introduce);
        String introduce = intent.getStringExtra("intro");
        tvIntroduce.setText(introduce);

        //initialize ListView
        listView = (ListView) findViewById(R.id.lv_activity_permission);
        PackageManager pm = getPackageManager();
        items = new ArrayList<HashMap<String, Object>>();
        // Each package becomes one row map with keys "name", "icon" and "pkg".
        for (String s : packageNames) {
            Drawable icon = null;
            String name = "";
            // An unknown package keeps name "" and icon null, and its row is still added. An empty
            // name sorts ahead of every other name.
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(s, 0);


                icon = pm.getApplicationIcon(appInfo);
                name = appInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", name);
            item.put("icon", icon);
            item.put("pkg", s);
            items.add(item);
        }

        // String.compareTo is case-sensitive, so "Zoom" sorts before "alarm" because uppercase
        // letters have lower code points.
        Collections.sort(items, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                String lhsName = (String) lhs.get("name");
                String rhsName = (String) rhs.get("name");
                return lhsName.compareTo(rhsName);
            }
        });

        // Only "name" and "icon" are bound to views. "pkg" rides along in the map for the click
        // handler.
        adapter = new SimpleAdapter(
                getApplicationContext(),
                items,
                R.layout.listitem_permission1,
                new String[]{"name", "icon"},
                new int[]{R.id.tv_name, R.id.iv_icon});

        listView.setAdapter(adapter);
        // SimpleAdapter's own ImageView binding handles resource ids and URIs, not Drawable
        // objects, so icons are set here. Returning false hands every other value, such as the
        // name text, back to the default binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                if ((view instanceof ImageView) && (data instanceof Drawable)) {
                    ImageView iv = (ImageView) view;
                    iv.setImageDrawable((Drawable) data);
                    return true;
                }
                return false;
            }
        });

        listView.setSelector(R.drawable.list_corner_shape);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter wraps items directly, so position indexes the sorted list exactly as
                // it is displayed.
                HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                String pkg = (String) item.get("pkg");
                selectedItem = item;
                Intent intent = ProcessUtil.getPackageIntent(pkg);
                PermissionActivity.this.startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != this.requestCode) return;
        if (selectedItem == null) return;
        String pkg = (String) selectedItem.get("pkg");
        // The row goes only when the package is gone, for example after an uninstall from the
        // opened screen. Otherwise the list is unchanged.
        if (!AntiUtils.isPackageInstalled(this, pkg)) {
            items.remove(selectedItem);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent = getIntent();
        packageNames = intent.getStringArrayListExtra("pkgs");

        title2 = intent.getStringExtra("name");
        setTitle2(title2);

        setContentLayout(R.layout.activity_permission);
        super.onCreate(savedInstanceState);
        setupHeader();
    }
}
