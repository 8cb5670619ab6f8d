/*
 * Add-or-edit form for one bookmark, started with a "mode" extra and, in edit mode, the serialized
 * item. On OK it requires a non-empty name, then trims the URL, drops one trailing slash, checks
 * it, normalizes it through BookmarkDatabase and either updates the given item or checks for
 * duplicates and inserts a new one. On success it returns result code 1001 with the item and the
 * mode, and otherwise stays open with a toast or a log entry. Unlike the blacklist form, the name
 * is shown, required and saved in both modes.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import data.BookmarkItem;
import data.BookmarkDatabase;

import h2.AppNavigator;
import h2.BaseActivity2;

import java.util.ArrayList;

public class EditBookmarkActivity extends BaseActivity2 {
    public final String tag = "EditBookmarkActivity";
	public TextView hintView = null;
    public EditText urlInput = null;
    public EditText nameInput = null;
    public Button cancelButton = null;
    public Button okButton = null;
    /**
     * Replaced in onCreate by the intent's mode extra; only the exact string "edit" selects edit
     * mode, and everything else takes the add path.
     */
    public String mode = "Add";
	
    /**
     * In edit mode this becomes the passed-in item, so the update overwrites its URL and name
     * while keeping its stored identity.
     */
    public BookmarkItem item = new BookmarkItem();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_safe_browser_add_bookmark);        
        setToolbarTitle(getString(R.string.browser_bookmark_setting));
        initViews();

        // The mode is read after initViews, but it is only used in click handlers, which run
        // later.
        mode= getIntent().getStringExtra("mode");

        if(mode.equals("edit")){
            item = (BookmarkItem) getIntent().getSerializableExtra("item");
            urlInput.setText(item.getUrl());
            nameInput.setText(item.getName());
        }
    }

    public void initViews(){
        hintView = (TextView)findViewById(R.id.idAddBookmarkURLHint);
        urlInput = (EditText)findViewById(R.id.idAddBookmarkURL);
        nameInput = (EditText)findViewById(R.id.idAddBookmarkName);
        cancelButton = (Button)findViewById(R.id.idAddBookmarkCancelButton);
        okButton = (Button)findViewById(R.id.idAddBookmarkOkButton);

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
            // The name is checked first, so a blank name stops the save before the URL is looked
            // at; whitespace-only names count as blank.
            String name = nameInput.getText().toString().trim();
            if(TextUtils.isEmpty(name)){
                Toast.makeText(
                    getBaseContext(), 
                    R.string.bookmark_check_name, 
                    Toast.LENGTH_SHORT
                ).show();
                return;
            }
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
                        // URLs are normalized before storing, so stored bookmarks and the
                        // duplicate query in add mode use the same form.
                        url = BookmarkDatabase.normalizeUrl(url);
                        item.setUrl(url);
                        item.setName(name);
                        // On failure the form stays open and only a log line records it; the user
                        // sees nothing.
                        boolean editResult = BookmarkDatabase.updateBookmark(getBaseContext(), item);

                        if (editResult){
                            Toast.makeText(
                                getBaseContext(), 
                                R.string.bookmark_finish_updating, 
                                Toast.LENGTH_SHORT
                            ).show();

                            Intent intent = new Intent();
                            intent.putExtra("item", item);
                            intent.putExtra("mode", "edit");
                            // Result code 1001 with the item and a "mode" extra lets the caller
                            // tell an edit from an add.
                            setResult(1001, intent);
                            finish();
                        } else
                            Log.d(tag, "failed to update");

                    }else {
                        BookmarkItem bm = new BookmarkItem();

                        url = BookmarkDatabase.normalizeUrl(url);
                        bm.setUrl(url);
                        bm.setName(name);

                        // bm, carrying both the name and the URL, is the query filter; any match
                        // blocks the insert and shows the exists toast.
                        ArrayList<BookmarkItem> itemsCheck = BookmarkDatabase.queryBookmarks(getBaseContext(), bm);

                        if (itemsCheck.size() > 0) {
                            Toast.makeText(
                                getBaseContext(),
                                R.string.bookmark_url_exist,
                                Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            boolean insertResult = BookmarkDatabase.insertBookmark(getBaseContext(), bm, true);
                            if (insertResult){
                                Toast.makeText(
                                    getBaseContext(), 
                                    R.string.bookmark_finish_adding, 
                                    Toast.LENGTH_SHORT
                                ).show();                    
                                // The stored copy is read back after the insert, and its first
                                // match is the one returned to the caller.
                                ArrayList<BookmarkItem> items = BookmarkDatabase.queryBookmarks(getBaseContext(), bm);

                                bm = items.get(0);
                                Intent i = new Intent();
                                i.putExtra("item", bm);
                                i.putExtra("mode", "add");
                                setResult(1001, i);
                                finish();

                            }
                            else {
                                Log.d(tag, "failed to add");
                                Toast.makeText(
                                    getBaseContext(), 
                                    R.string.bookmark_failed_adding, 
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        }                    
                    } 
                } else {
                    Toast.makeText(
                        getBaseContext(),
                        R.string.bookmark_check_url,
                        Toast.LENGTH_SHORT
                    ).show();                    
                }           
            }
           }
        });

        // Any change to the URL clears the hint shown for empty input; the name field has no such
        // watcher because blank names are reported with a toast.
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
