/*
 * Shows large files found by a FileScanner in a grouped, expandable list and lets the user open,
 * inspect or delete them. The scanner reports back through ScanListener callbacks. onFileFound and
 * onFileRemoved keep the adapter and the count and size totals in step. onStateChanged stores the
 * scanner state as the action button's tag, and onClick reads that tag to choose between
 * cancelling a scan, starting deletion and cancelling deletion. Row checkboxes and the select-all
 * box both update a shared checkedCount, and subclasses supply a header value through setupHeader
 * that configures the scanner.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;

public abstract class BigFileClearActivity extends BaseActivity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener,
		FileScanner.ScanListener, FilePropertyDialog.OpenListener,
		BigFileAdapter.CheckChangedListener {
    FileScanner scanner;
    IconLoader iconLoader;
    BigFileAdapter adapter;
    IphoneTreeView treeView;
    /**
     * File handed to a viewer app by onOpen; the next onResume checks whether it still exists and
     * then clears it.
     */
    FileEntry openedFile;
    /**
     * Keeps the scanner from being started again on every resume after the first one that passed
     * the permission check.
     */
    private boolean started = false;
    private View operationContainer;
    private CheckBox selectAllCheckBox;
    private TextView countText;
    private TextView sizeText;
    private Button actionButton;
    /**
     * Running totals shown in countText and sizeText; they change only through updateSelection.
     */
    private int selectedCount;
    private long selectedSize;
    /**
     * Number of checked rows, compared with the adapter total to decide whether the select-all box
     * is shown checked.
     */
    private int checkedCount;
    /**
     * Set while the select-all box is changed from code, so its listener does not push that change
     * back into every row.
     */
    private boolean updatingSelectAll;
    
    private void showFileProperties(int groupPosition, int childPosition)
    {
      FileEntry fileEntry = (FileEntry)this.adapter.getChild(groupPosition, childPosition);
      FilePropertyDialog dialog = new FilePropertyDialog(this, fileEntry);
      dialog.setListener(this);
      dialog.show();
    }
    
    protected abstract int setupHeader();

    public void refreshList() {
        this.adapter.notifyDataSetChanged();
    }

    public void onStateChanged(final int state) {
        // Tag 4 shows the stop label and hides select-all. Tags 2 and 6 show the clean label,
        // attach the empty-view tip and hide the whole operation bar when no files were found. Any
        // other state leaves the views as they are but is still stored as the tag.
        switch (state){
            case 2:
            case 6:
                this.actionButton.setText(getString(R.string.taskmgr_btn_op_clean));
                this.treeView.setEmptyView((TextView) findViewById(R.id.file_tv_tip));
                this.selectAllCheckBox.setVisibility(View.VISIBLE);
                if(this.adapter.isEmpty())
                    this.operationContainer.setVisibility(View.GONE);
                break;
            case 4:
                this.actionButton.setVisibility(View.VISIBLE);
                this.actionButton.setText(getString(R.string.taskmgr_btn_op_stop));
                this.selectAllCheckBox.setVisibility(View.INVISIBLE);
                break;
        }
        // onClick reads this tag, so the button does nothing until the first state has been
        // reported.
        this.actionButton.setTag(state);
    }

    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
    {
      showFileProperties(groupPosition, childPosition);
      // Returning false reports the click as not consumed, even though the property dialog has
      // been shown.
      return false;
    }

    public void onCheckChanged(boolean checked)
    {
        // Example: with 3 files and 2 checked, checking the third gives 3, which equals
        // getTotalCount, so select-all becomes checked. Unchecking any one then gives 2 and clears
        // select-all without touching the other rows.
        this.checkedCount = (checked ? 1 + this.checkedCount : -1 + this.checkedCount);
        this.updatingSelectAll = true;
        this.selectAllCheckBox.setChecked(this.checkedCount == this.adapter.getTotalCount());
        this.updatingSelectAll = false;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // The icon loader gets a RefreshHandler, so it can ask for a list refresh through messages
      // 201 and 202.
      this.iconLoader = new IconLoader(this, new RefreshHandler(this));

      // Views are looked up right after super.onCreate, so the content view must already be set by
      // then.
      this.treeView = ((IphoneTreeView)findViewById(R.id.file_lv_result));
      this.treeView.setHeaderView(getLayoutInflater().inflate(R.layout.tree_list_head_view, this.treeView, false));
      this.treeView.setGroupIndicator(null);

      this.adapter = new BigFileAdapter(this, this.treeView, this.iconLoader);
      this.adapter.setListener(this);
      this.treeView.setAdapter(this.adapter);
      this.treeView.setOnChildClickListener(this);

      this.operationContainer = findViewById(R.id.file_ctn_opration);
      this.countText = ((TextView)findViewById(R.id.file_tv_conversation_count));
      this.selectAllCheckBox = ((CheckBox)findViewById(R.id.big_file_clear_checkbox));
      this.sizeText = ((TextView)findViewById(R.id.file_tv_file_size));
      this.actionButton = ((Button)findViewById(R.id.big_file_clear_btn));
      this.selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          // Ignores changes made by onCheckChanged; only a user toggle should check or uncheck
          // every row.
          if (BigFileClearActivity.this.updatingSelectAll)
            return;
          BigFileClearActivity.this.adapter.setAllChecked(Boolean.valueOf(isChecked));
          BigFileClearActivity activity = BigFileClearActivity.this;
          // Checking sets checkedCount to the adapter total and unchecking sets it to zero, which
          // keeps it consistent with setAllChecked.
          int count = 0;
          if (isChecked)
            count = BigFileClearActivity.this.adapter.getTotalCount();
          activity.checkedCount = count;
        }
      });
      this.actionButton.setOnClickListener(this);
      // Created here but not started; onResume starts it once storage permission is granted.
      this.scanner = new FileScanner(this, setupHeader());
    }

    protected void onDestroy()
    {
      // Releases the icon loader and cancels all scanner work while the activity is still intact.
      this.iconLoader.release();
      this.scanner.cancelAll();
      super.onDestroy();
    }

    public void onClick(View view)
    {
      if (view.getId() == R.id.big_file_clear_btn)
      {
        Integer tag = (Integer)view.getTag();
        // A null tag means no state has been reported yet, so the click is ignored.
        if (tag == null)
          return;
        switch (tag){
            // Tag 0 stops a scan in progress.
            case 0:
                this.scanner.cancelScan();
                break;
            case 2:
            case 6:
                // Refuses to delete when nothing is checked; otherwise the scanner receives the
                // full file list from the adapter, not only the checked entries.
                if (this.checkedCount == 0)
                {
                  Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
                  return;
                }
                this.scanner.startDeleting(this.adapter.getAllFiles());
                break;

            // Tag 4 stops a deletion in progress.
            case 4:
                this.scanner.cancelDelete();
        }
      }
    }

    public void onFileFound(FileEntry fileEntry)
    {
      // Each found file enters the totals as selected before it is added to the list.
      updateSelection(true, fileEntry);
      this.adapter.addFile(fileEntry);
    }

    public void onFileRemoved(FileEntry fileEntry)
    {
      // A removed file leaves both the checked count and the selection totals.
      this.checkedCount = (-1 + this.checkedCount);
      updateSelection(false, fileEntry);
      this.adapter.removeFile(fileEntry);
    }

    protected void onResume() {
        super.onResume();
        // Without storage permission nothing starts, and a later resume tries again.
        if (!checkStoragePermission())
            return;
        if (!this.started) {
            this.started = true;
            this.scanner.start();
        }

        // the opened file may have been deleted by the viewer app
        if ((this.openedFile != null) && !new File(this.openedFile.path).exists())
            onFileRemoved(this.openedFile);
        // Cleared on every resume, so the existence check runs once per opened file.
        this.openedFile = null;
    }

    public void onOpen(FileEntry fileEntry)
    {
      // A file that has disappeared since the scan is reported with a toast instead of being
      // opened.
      if (!new File(fileEntry.path).exists())
      {
        Toast.makeText(this, R.string.apk_file_not_exist, Toast.LENGTH_SHORT).show();
        return;
      }
      // Remembered so onResume can drop it from the list if the viewer deleted it.
      this.openedFile = fileEntry;
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri uri;
      // From API 24 a content URI from the FileProvider is used, and flag value 3 combines the
      // read and write URI grant flags so the viewer may access it.
      if (Build.VERSION.SDK_INT >= 24) {
          uri = FileProvider.getUriForFile(this, "com.ikingsoftjp.mguardprooem12.provider", new File(fileEntry.path));
          intent.setFlags(3);
      } else {
          uri = Uri.fromFile(new File(fileEntry.path));
      }
      intent.setDataAndType(uri, FileUtils.mimeTypeOf(fileEntry.name));
      if (FileUtils.hasActivityFor(this, intent)) {
          startActivity(intent);
      } else {
          try {
              intent = new Intent();
              intent.setAction("android.intent.action.VIEW");
              intent.setDataAndType(Uri.fromFile(new File(fileEntry.path)), "*/*");
              startActivity(intent);
          } catch (Exception e) {
              Toast.makeText(this, R.string.file_can_not_open, Toast.LENGTH_SHORT).show();
          }
      }
    }

    public void updateSelection(boolean added, FileEntry fileEntry)
    {
        if (added) {
            // Example: adding files of 1,000 and 500 bytes from zero gives count 2 and size 1,500,
            // shown through Formatter.formatFileSize. Removing the 500-byte file then gives 1 and
            // 1,000.
            this.selectedCount = (1 + this.selectedCount);
            this.selectedSize = (fileEntry.size + this.selectedSize);
        } else {
            this.selectedCount = (-1 + this.selectedCount);
            this.selectedSize -= fileEntry.size;
        }

        TextView countView = this.countText;
        int count = this.selectedCount;
        countView.setText("" + count);

        TextView sizeView = this.sizeText;
        Context context = this;
        long size = this.selectedSize;
        String sizeString = Formatter.formatFileSize(context, size);
        sizeView.setText(sizeString);
    }

    public  static class RefreshHandler extends Handler
    {
      /**
       * Held weakly so a pending message does not keep a destroyed activity in memory; once it has
       * been collected, the message is dropped.
       */
      private final WeakReference<BigFileClearActivity> activityRef;

      public RefreshHandler(BigFileClearActivity activity)
      {
        this.activityRef = new WeakReference<BigFileClearActivity>(activity);
      }

      public void handleMessage(Message message)
      {
        switch (message.what)
        {
        default:
          return;
        // Only messages 201 and 202 refresh the list; every other what value is ignored.
        case 202:
        case 201:
          if (this.activityRef.get() != null)
          {
            (this.activityRef.get()).refreshList();
            return;
          }
          break;
        }
      }
    }

    private boolean checkStoragePermission() {
        // Asks for external storage read and write access with the splash rationale message. A
        // false result makes onResume return before the scan starts.
        String[] perms = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        String msg = this.getResources().getString(R.string.splash_storage_auth);

        int requestCodeMin = 10003, requestCodeMax = 10003;
        return AppUtils.checkPermissions(this.getBaseContext(), this, perms, msg, requestCodeMin, requestCodeMax);
    }
}
