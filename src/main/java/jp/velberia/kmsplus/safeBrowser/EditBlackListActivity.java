/*
 * Add-or-edit form for one blacklist URL, started with a "mode" extra and, in edit mode, the
 * serialized item. On OK the URL is trimmed, loses one trailing slash, is checked, normalized
 * through UrlConstants and then either updated in place or checked for duplicates and inserted. On
 * success the activity returns result code 1001 with the item and the mode; on failure it stays
 * open and shows a toast or a log entry. The name field is hidden, so blacklist entries carry only
 * a URL and a category.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import e3.BlacklistItem;
import e3.UrlConstants;

import h2.AppNavigator;
import h2.BaseActivity2;

import java.util.ArrayList;

public class EditBlackListActivity extends BaseActivity2 {
    public final String tag = "EditBlackListActivity";
	public TextView hintView = null;
    public EditText urlInput = null;
    public EditText nameInput = null;
    public Button cancelButton = null;
    public Button okButton = null;
    /**
     * Replaced in onCreate by the intent's mode extra; only the exact string "edit" selects edit
     * mode, and any other value takes the add path.
     */
    public String mode = "Add";

    /**
     * In edit mode this becomes the item passed in, so the update keeps its stored identity and
     * name.
     */
    public BlacklistItem item = new BlacklistItem();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_safe_browser_add_blacklist);        
        setToolbarTitle(getString(R.string.browser_blacklist_setting));
        initViews();

        // The mode is read after initViews, but the listeners that use it only run on a click, by
        // which point it is set.
        mode= getIntent().getStringExtra("mode");

        if(mode.equals("edit")){
            item = (BlacklistItem) getIntent().getSerializableExtra("item");
            urlInput.setText(item.getUrl());
            nameInput.setText(item.getName());
        }

        // Hidden after being filled, so in edit mode the name is shown nowhere and is never
        // changed.
        nameInput.setVisibility(View.GONE);
    }

    public void initViews(){
        hintView = (TextView)findViewById(R.id.idAddBlackListURLHint);
        urlInput = (EditText)findViewById(R.id.idAddBlackListURL);
        nameInput = (EditText)findViewById(R.id.idAddBlackListName);
        cancelButton = (Button)findViewById(R.id.idAddBlackListNameCancelButton);
        okButton = (Button)findViewById(R.id.idAddBlackListNameOkButton);

        cancelButton.setOnClickListener(new View.OnClickListener(){
        @Override
           public void onClick(View v){
            finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener(){
        @SuppressLint("HandlerLeak")
        @Override
           public void onClick(View v){
            String url = urlInput.getText().toString().trim();
            
            // 不要な"/"記号を削除する
            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);

            // Empty input, including a lone "/", gets the inline hint rather than a toast.
            if (url.equals("")) {
                hintView.setText(getString(R.string.input_url));
                hintView.setVisibility(View.VISIBLE);
            }
            else {
                if (AppNavigator.isValidUrl(url)) {
                    if (mode.equals("edit")){
                        // URLs are normalized before storing, so stored entries and the duplicate
                        // query in add mode use the same form.
                        url = UrlConstants.normalizeUrl(url);
                        item.setUrl(url);
                        item.setCategory("blacklist");
                        // Only the URL and category change; on failure the form stays open and
                        // nothing is shown to the user.
                        boolean editResult = UrlConstants.updateBlacklistItem(getBaseContext(), item);

                        if (editResult){
                            Toast.makeText(
                                getBaseContext(), 
                                R.string.blacklist_finish_updating, 
                                Toast.LENGTH_SHORT
                            ).show();

                            Intent intent = new Intent();
                            intent.putExtra("item", item);
                            intent.putExtra("mode", "edit");
                            // Result code 1001 with the item and a "mode" extra lets the caller
                            // tell an update from an add.
                            setResult(1001, intent);
                            finish();
                        } else
                            Log.d(tag, "failed to update");

                    }else {
                        BlacklistItem bi = new BlacklistItem();

                        url = UrlConstants.normalizeUrl(url);
                        bi.setUrl(url);
                        bi.setCategory("blacklist");

                        // bi is the query filter; any match means the URL already exists, and the
                        // insert is skipped.
                        ArrayList<BlacklistItem> itemsCheck = UrlConstants.queryBlacklistItems(getBaseContext(), bi);

                        if (itemsCheck.size() > 0) {
                            Toast.makeText(
                                getBaseContext(),
                                R.string.blacklist_url_exist,
                                Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            boolean insertResult = UrlConstants.insertBlacklistItem(getBaseContext(), bi, true);
                            if (insertResult){
                                Toast.makeText(
                                    getBaseContext(), 
                                    R.string.blacklist_finish_adding, Toast.LENGTH_SHORT).show();                    
                                // The stored copy is read back after the insert, and its first
                                // match is the one returned to the caller.
                                ArrayList<BlacklistItem> items = UrlConstants.queryBlacklistItems(getBaseContext(), bi);

                                bi = items.get(0);
                                Intent i = new Intent();
                                i.putExtra("item", bi);
                                i.putExtra("mode", "add");
                                setResult(1001, i);
                                finish();

                            }
                            else {
                                Log.d(tag, "failed to add");
                                Toast.makeText(
                                    getBaseContext(), 
                                    R.string.blacklist_failed_adding, 
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        }                    
                    }
                } else {
                    Toast.makeText(
                        getBaseContext(),
                        R.string.blacklist_check_url,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            }
           }
        });

        // Any change to the URL clears the hint shown for empty input.
        urlInput.addTextChangedListener(new TextWatcher(){
            public int count = 0;
            public int lastCount = 0;
 
            @Override
            public void afterTextChanged(Editable e){
                hintView.setVisibility(View.INVISIBLE);
            }
 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
 
            @Override
            public void onTextChanged(CharSequence s, int start, int lastCount, int before){
            
            }
 
           });
    }
}
