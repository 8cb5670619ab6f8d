/*
 * Shows a privacy screen whose pages list stored contacts, each contact's newest SMS and each
 * contact's newest call, all read from a SQLite database chosen by the launching intent's show
 * mode. A TabBar and a ViewPager share the page views in pageViews and are kept in step by the tab
 * click and page-selected listeners. Each page reloads its rows from PrivacyDatabase into the same
 * list its adapter holds and then notifies the adapter. Adding or deleting a contact runs on a
 * worker thread that signals a Handler, which refreshes all three pages. On API 21 and up,
 * onCreate starts a permission chain in which each granted step calls the next and each result
 * callback resumes the step that asked.
 */
package jp.velberia.kmsplus.privacy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.velberia.kmsplus.AddContactDialog;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AntiUtils;

/**
 * @ClassName: PrivacyMainActivity
 * @Description: 保护秘密隐私信息界面
 */

public class PrivacyMainActivity extends BaseActivity {

    /**
     * @Class: PrivacyMainActivity
     * @ClassName:BasePage
     * @Description: 页面基类
     */
    private abstract class BasePage {
        /**
         * Inflated with no parent, so it has no layout params until addTab hands it to the
         * ViewPager through pageViews.
         */
        protected View rootView = null;
        protected Context context = null;
        /**
         * Set by each subclass's setupViews; each refresh casts it back to the concrete adapter
         * type built there, so it must not be replaced by another kind.
         */
        protected Adapter adapter = null;

        BasePage(Context context, int resourceId) {
            this.context = context;
            rootView = LayoutInflater.from(context).inflate(resourceId, null);
        }

        public View getRootView() {
            return rootView;
        }
    }

    /**
     * @Class: PrivacyMainActivity
     * @ClassName:ScreenOffReceiver
     * @Description: 屏幕监听广播
     */

    class ScreenOffReceiver extends BroadcastReceiver {
        /**
         * Finishes the activity when the screen turns off. An instance exists only after
         * requestContactsPermission sees contact permissions granted and registers it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                PrivacyMainActivity.this.finish();
            }
        }
    }

    /**
     * Stays null until requestContactsPermission registers a receiver; onDestroy relies on that
     * null to skip unregistering.
     */
    private ScreenOffReceiver screenOffReceiver;
    /**
     * Key under which SmsPage and CallsPage store each row's raw date as a Long. sortByDate casts
     * the value under this key, so every row added to those lists must carry it.
     */
    private final String dateKey = "dateL";

    /**
     * Contact tab: lists the privacy_contact rows and offers call, view-SMS and delete actions
     * through a dialog menu built once in setupMenu.
     */
    private class ContactPage extends BasePage {
        private class ContactList extends ArrayList<ContactRow> {
        }

        private class ContactRow {
            /**
             * Holds one row keyed by small integers: 0 an icon Drawable, 1 the name, 2 the phone
             * number, 3 the contact _id as a Long.
             */
            private final SparseArray<Object> values = new SparseArray<Object>();

            public Object get(int key) {
                return values.get(key);
            }

            public void put(int key, Object value) {
                values.put(key, value);
            }
        }

        private class ContactAdapter extends ArrayAdapter<ContactRow> {
            ContactList items = null;

            public ContactAdapter(Context context, int resourceId, ContactList data) {
                super(context, resourceId, data);
                items = data;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused as is; every field below is rewritten, so no stale
                // text survives reuse.
                View dstView = convertView;
                if (dstView == null) {
                    // Retrieve layout instance from layout id.
                    dstView = getLayoutInflater().inflate(
                            R.layout.layout_privacy_contact_node, parent, false);
                }
                ContactRow rowData = items.get(position);
                ImageView icon = (ImageView) dstView.findViewById(R.id.idContactNodeIcon);
                TextView name = (TextView) dstView.findViewById(R.id.idContactNodeName);
                TextView phoneNum = (TextView) dstView.findViewById(R.id.idContactNodePhoneNum);

                // loadContacts never stores key 0, so rows it builds always fall back to the
                // launcher icon.
                if (rowData.get(0) == null) {
                    icon.setImageResource(R.drawable.ic_launcher);
                } else {
                    icon.setImageDrawable((Drawable) rowData.get(0));
                }
                name.setText((String) rowData.get(1));
                phoneNum.setText((String) rowData.get(2));
                // The tag holds the row data; the item click listener reads contactItems by
                // position instead.
                dstView.setTag(rowData);
                return dstView;
            }
        }

        private Button contactButton = null;
        private ListView contactList = null;
        private ContactList contactItems = null;
        private AlertDialog contactMenu = null;
        private String selectedPhone = null;
        private String selectedName = null;
        private long selectedContactId = 0;

        /**
         * Deletes the contact by _id and then its SMS and call records, off the UI thread, then
         * refreshes all three pages because each of them lists data of that contact.
         */
        @SuppressLint("HandlerLeak")
        private void deleteContact(final long id) {
            // Created with no looper argument, so it binds to the looper of the calling thread;
            // deleteContact is reached from dialog clicks on the UI thread, which keeps the
            // refresh on the UI thread.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        contactPage.refresh();
                        smsPage.refresh();
                        callsPage.refresh();
                        hideLoading();
                    }
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {

                    SQLiteDatabase db = PrivacyDatabase.openDatabase(context, dbName, true);

                    // The contact row goes first and the SMS and call rows are removed by the same
                    // id afterwards; the refresh waits for all three through the single message
                    // below.
                    db.delete("privacy_contact", "_id=?",
                            new String[]{String.valueOf(id)});

                    PrivacyDatabase.SmsStore smsStore = new PrivacyDatabase.SmsStore(context);
                    PrivacyDatabase.CallStore callStore = new PrivacyDatabase.CallStore(context);
                    smsStore.deleteByContactId(dbName, id);
                    callStore.deleteByContactId(dbName, id);

                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = null;
                    handler.sendMessage(msg);
                }
            }).start();

            // The loading indicator is shown after the worker starts and hidden only in the
            // handler's what == 0 branch, so it stays up until the worker has sent its message.
            showLoading();
        }

        // menu click listener.
        private DialogInterface.OnClickListener menuItemClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Indexes follow the item array from setupMenu. In the default edition 0
                        // is call, 1 view SMS and 2 remove; otherwise only 0 call and 1 remove
                        // exist.
                        switch (which) {
                            case 0: // make call
                                if (PackageManager.PERMISSION_GRANTED ==
                                        ContextCompat.checkSelfPermission(getBaseContext(),
                                                Manifest.permission.CALL_PHONE)) {
                                    // Permission is checked at click time because the startup
                                    // chain may have been declined; without it only a toast is
                                    // shown.
                                    AntiUtils.makeCall(context, selectedPhone);
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.splash_tel_auth, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Outside the default edition index 1 is the remove item, so the block
                            // is skipped and control falls through into case 2. Example: menu
                            // [call, remove], which = 1, the if is false and onContactSelected
                            // runs.
                            case 1: {
                                if (EditionConfig.isDefaultEdition()) {
                                    // view sms records
                                    Intent intent = new Intent(PrivacyMainActivity.this, ViewSmsActivity.class);
                                    intent.putExtra("phone_num", selectedPhone);
                                    intent.putExtra("name", selectedName);
                                    intent.putExtra("contact_id", selectedContactId);
                                    intent.putExtra("dbname", dbName);
                                    startActivity(intent);
                                    break;
                                }
                            }
                            case 2: { // delete
                                onContactSelected();
                            }
                            break;
                            default:
                                return;
                        }
                    }
                };

        /**
         * Outside the default edition the contact is deleted at once; in the default edition a tip
         * dialog is shown first and deleteContact runs only from its confirm button.
         */
        private void onContactSelected() {
            if (!EditionConfig.isDefaultEdition()) {
                deleteContact(selectedContactId);
            } else {
                DialogUtils.showTipDialog(PrivacyMainActivity.this,
                        0,
                        R.string.dialog_enter,
                        R.string.sms_recover_tip, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteContact(selectedContactId);
                            }
                        }
                );
            }
        }

        ContactPage(Context context, int resourceId) {
            super(context, resourceId);
            setupViews();
        }

        /**
         * Order matters: contactItems must exist before loadContacts fills it, and loadContacts
         * needs contactList already found because it toggles that view's visibility.
         */
        private void setupViews() {

            contactItems = new ContactList();

            contactButton = (Button) rootView.findViewById(R.id.idPrivacyContactPageButton);

            contactButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddContactDialog dialog =
                            new AddContactDialog(PrivacyMainActivity.this, 0);
                    dialog.showAddContactDialog();
                }
            });

            contactList = (ListView) rootView.findViewById(R.id.idPrivacyContactPageListView);

            loadContacts();

            // The adapter wraps the same contactItems list, so refresh can clear and refill it and
            // only notify; assigning a new list to contactItems would leave the adapter showing
            // the old one.
            ContactAdapter ca = new ContactAdapter(context, R.layout.layout_privacy_contact_node, contactItems);

            contactList.setAdapter(ca);

            adapter = ca;

            contactList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The selected phone, name and id are stored on the page before the menu
                    // opens; menuItemClickListener and onContactSelected read these fields, not
                    // the clicked row.
                    ContactRow selected = contactItems.get(position);
                    selectedPhone = (String) selected.get(2);
                    selectedName = (String) selected.get(1);
                    selectedContactId = (Long) selected.get(3);
                    contactMenu.show();
                }
            });

            setupMenu();
        }

        /**
         * Called once from setupViews; the item count depends on the edition, which decides how
         * menuItemClickListener maps indexes.
         */
        private void setupMenu() {
            // set up menu.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String[] items = null;
            if (!EditionConfig.isDefaultEdition()) {
                items = new String[]{
                        getString(R.string.strPrivacyMenuItemMakeCall),
                        getString(R.string.strPrivacyMenuItemRemove)
                };
            } else {
                items = new String[]{
                        getString(R.string.strPrivacyMenuItemMakeCall),
                        getString(R.string.strPrivacyMenuItemSendSms),
                        getString(R.string.strPrivacyMenuItemRemove)
                };
            }
            builder.setItems(items, menuItemClickListener);
            contactMenu = builder.create();
        }

        /**
         * Rebuilds contactItems from every privacy_contact row. On an empty table moveToFirst
         * fails, isAfterLast is true and the loop is skipped, so the list stays empty and the tip
         * view is shown.
         */
        private void loadContacts() {
            ContactRow crow = null;

            contactItems.clear();

            SQLiteDatabase db = PrivacyDatabase.openDatabase(context, dbName, false);
            Cursor tblCursor = db.rawQuery("SELECT * FROM privacy_contact", null);
            int contactNameCol = tblCursor
                    .getColumnIndex("contact_name");
            int phoneNumberCol = tblCursor
                    .getColumnIndex("phone_num");
            int contactIdCol = tblCursor
                    .getColumnIndex("_id");
            tblCursor.moveToFirst();
            while (!tblCursor.isAfterLast()) {
                String phoneNum = tblCursor.getString(phoneNumberCol);
                String name = tblCursor.getString(contactNameCol);
                // A blank stored name is looked up by phone number through contactResolver; if
                // that also yields nothing the name becomes an empty string, never null, before it
                // reaches the row.
                if (TextUtils.isEmpty(name)) {
                    name = contactResolver.getContactName(getBaseContext(),
                            phoneNum);
                }
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                long id = tblCursor.getLong(contactIdCol);
                crow = new ContactRow();
                crow.put(1, name);
                crow.put(2, phoneNum);
                crow.put(3, id);
                contactItems.add(crow);
                tblCursor.moveToNext();
            }
            tblCursor.close();
            db.close();
            // Exactly one of the list and the tip view is visible: the list when at least one
            // contact was loaded, otherwise the tip.
            if (contactItems.isEmpty() == false) {
                contactList.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.idPrivacyContactPageTip).setVisibility(View.GONE);
            } else {
                contactList.setVisibility(View.GONE);
                rootView.findViewById(R.id.idPrivacyContactPageTip).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Reloads from the database and tells the adapter; called from both Handlers after worker
         * threads finish.
         */
        public void refresh() {
            loadContacts();
            ContactAdapter ca = (ContactAdapter) adapter;
            ca.notifyDataSetChanged();
        }
    }

    /**
     * SMS tab: one row per contact that has SMS records, showing only that contact's newest
     * message, sorted newest first.
     */
    private class SmsPage extends BasePage {
        private ListView smsList = null;

        private String keyIcon = null;
        private String keyName = null;
        private String keyBody = null;
        private String keyDate = null;
        private String keyNum = null;
        private String keyContactId = null;
        /**
         * Shared with the SimpleAdapter built in setupViews; loadSms clears and refills this same
         * list, so the adapter always sees current rows.
         */
        private ArrayList<HashMap<String, Object>> smsItems = null;
        private AlertDialog menuDialog;
        private String selectedPhone;
        private String selectedName;
        private long selectedContactId;

        SmsPage(Context context, int resourceId) {
            super(context, resourceId);
            setupViews();
        }

        private void setupViews() {
            keyIcon = new String("icon");
            keyName = new String("name");
            keyBody = new String("body");
            keyDate = new String("date");
            keyNum = new String("num");
            keyContactId = new String("contact_id");
            smsItems = new ArrayList<HashMap<String, Object>>();
            // Only icon, name, body and formatted date are bound to views; the number, contact id
            // and raw date stay in each map for click handling and sorting.
            SimpleAdapter ca = new SimpleAdapter(context, smsItems,
                    R.layout.layout_privacy_sms_node, new String[]{keyIcon,
                    keyName, keyBody, keyDate}, new int[]{
                    R.id.idPrivacySmsNodeImageView,
                    R.id.idPrivacySmsNodeContact,
                    R.id.idPrivacySmsNodeContent, R.id.idPrivacySmsNodeTime});
            adapter = ca;

            smsList = (ListView) rootView.findViewById(R.id.idPrivacySmsPageListView);
            // Loaded before the adapter is attached, which also sets list and tip visibility for
            // the first display.
            loadSms();
            smsList.setAdapter(ca);

            // sms click
            smsList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Stores the clicked row's number, name and contact id for the menu; the id
                    // was put as a long and so unboxes from Long here.
                    selectedPhone = (String) smsItems.get(position).get(keyNum);
                    selectedName = (String) smsItems.get(position).get(keyName);
                    selectedContactId = (Long) smsItems.get(position).get(keyContactId);
                    menuDialog.show();

                }
            });
            setupMenu();
        }

        // dialog menu click listener
        private DialogInterface.OnClickListener menuItemClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0: // view
                            {
                                // View sms records
                                Intent intent = new Intent(PrivacyMainActivity.this, ViewSmsActivity.class);
                                intent.putExtra("phone_num", selectedPhone);
                                intent.putExtra("name", selectedName);
                                intent.putExtra("contact_id", selectedContactId);
                                intent.putExtra("dbname", dbName);
                                startActivity(intent);
                            }
                            break;
                            // Deletes on the UI thread and reloads at once, unlike contact
                            // deletion, which uses a worker thread.
                            case 1: // delete
                            {
                                PrivacyDatabase.deleteSms(context, selectedContactId);
                                refresh();
                            }
                            break;
                            default:
                                break;
                        }
                    }
                };

        private void setupMenu() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String[] items = new String[]{
                    getString(R.string.strPrivacyMenuItemDetail),
                    getString(R.string.strPrivacyMenuItemDelete)
            };
            builder.setItems(items, menuItemClickListener);
            menuDialog = builder.create();
        }

        /**
         * Queries the newest SMS for each privacy_contact row; contacts without any SMS produce no
         * row. Names come straight from contact_name with no resolver fallback.
         */
        private void loadSms() {
            smsItems.clear();
            String qString = "SELECT * FROM privacy_contact";
            SQLiteDatabase db = PrivacyDatabase.openDatabase(context, dbName, true);
            Cursor tblCursor = db.rawQuery(qString, null);
            int contactIdCol = tblCursor
                    .getColumnIndex("_id");
            int contactNameCol = tblCursor
                    .getColumnIndex("contact_name");
            int phoneNumberCol = tblCursor
                    .getColumnIndex("phone_num");

            tblCursor.moveToFirst();
            // iterate through contact range
            while (!tblCursor.isAfterLast()) {
                long id = tblCursor.getLong(contactIdCol);
                String name = tblCursor.getString(contactNameCol);
                String phoneNum = tblCursor.getString(phoneNumberCol);

                // DESC with LIMIT 0,1 returns at most the single newest record. Example: rows
                // dated 100 and 300 give only the 300 row.
                String cmdString = "SELECT date,body FROM sms WHERE privacy_contact_id=?"
                        + " ORDER BY date DESC LIMIT 0,1";
                Cursor subCursor = db.rawQuery(cmdString,
                        new String[]{String.valueOf(id)});
                int dateCol = subCursor
                        .getColumnIndex("date");
                int bodyCol = subCursor
                        .getColumnIndex("body");

                // current contact have records in sms.
                if (subCursor.moveToFirst()) {
                    long date = subCursor.getLong(dateCol);
                    String body = subCursor.getString(bodyCol);
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put(keyIcon, R.drawable.ic_launcher);
                    item.put(keyName, name);
                    item.put(keyBody, body);
                    // The formatted string feeds the date view, while dateKey keeps the raw long
                    // because sorting on the formatted text would compare characters, not time.
                    item.put(keyDate,
                            DateFormat.format("yyyy-MM-dd kk:mm", date));
                    item.put(dateKey, date);
                    item.put(keyNum, phoneNum);
                    item.put(keyContactId, id);
                    smsItems.add(item);
                }
                subCursor.close();
                tblCursor.moveToNext();
            }

            tblCursor.close();
            db.close();
            if (smsItems.isEmpty() == false) {
                smsList.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.idPrivacySmsPageTip).setVisibility(View.GONE);
            } else {
                smsList.setVisibility(View.GONE);
                rootView.findViewById(R.id.idPrivacySmsPageTip).setVisibility(View.VISIBLE);
            }
            // Sorting happens after visibility is set; it only reorders rows, so the empty check
            // above is unaffected.
            sortByDate(smsItems);
        }

        public void refresh() {
            loadSms();
            SimpleAdapter ca = (SimpleAdapter) adapter;
            ca.notifyDataSetChanged();
        }
    }

    /**
     * Calls tab: one row per contact that has call records, showing only the newest call with an
     * icon for its type, sorted newest first.
     */
    private class CallsPage extends BasePage {
        private ListView callsList = null;
        private String keyIcon = null;
        private String keyName = null;
        private String keyPhone = null;
        private String keyIconType = null;
        private String keyDate = null; // formatted date
        private String keyContactId = null;
        private AlertDialog menuDialog = null;

        /**
         * Created at field initialisation and handed to the SimpleAdapter; loadCalls refills this
         * same list, which refresh relies on.
         */
        private ArrayList<HashMap<String, Object>> callItems = new ArrayList<HashMap<String, Object>>();
        private String selectedPhone;
        private String selectedName;
        private long selectedContactId;

        /**
         * The key strings are set before setupViews because the SimpleAdapter's from array copies
         * them there; run in the other order, the array would hold nulls and no fields would bind.
         */
        CallsPage(Context context, int resourceId) {
            super(context, resourceId);
            keyIcon = new String("icon");
            keyName = new String("name");
            keyPhone = new String("phone");
            keyIconType = new String("icon_type");
            keyDate = new String("date");
            keyContactId = new String("contact_id");
            setupViews();
        }

        private void setupViews() {
            // keyIconType is bound to an image view, so each row stores a drawable resource id
            // under it.
            SimpleAdapter ca = new SimpleAdapter(context, callItems,
                    R.layout.layout_privacy_calls_node, new String[]{keyIcon,
                    keyName, keyPhone, keyIconType, keyDate}, new int[]{
                    R.id.idPrivacyCallsNodeImageView,
                    R.id.idPrivacyCallsNodeName,
                    R.id.idPrivacyCallsNodePhone,
                    R.id.idPrivacyCallsNodeTypeIcon,
                    R.id.idPrivacyCallsNodeDate});

            adapter = ca;

            callsList = (ListView) rootView.findViewById(R.id.idPrivacyCallsPageListView);
            loadCalls();

            callsList.setAdapter(ca);

            callsList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    selectedPhone = (String) callItems.get(position).get(keyPhone);
                    selectedName = (String) callItems.get(position).get(keyName);
                    selectedContactId = (Long) callItems.get(position).get(keyContactId);
                    menuDialog.show();
                }
            });
            setupMenu();
        }

        // dialog menu click listener
        private DialogInterface.OnClickListener menuItemClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0: // View
                            {
                                // View calls record
                                Intent intent = new Intent(PrivacyMainActivity.this, ViewCallsActivity.class);
                                intent.putExtra("phone_num", selectedPhone);
                                intent.putExtra("name", selectedName);
                                intent.putExtra("contact_id", selectedContactId);
                                intent.putExtra("dbname", dbName);
                                startActivity(intent);
                                break;
                            }
                            // Deletes on the UI thread and reloads this page at once.
                            case 1: // delete
                            {
                                PrivacyDatabase.deleteCalls(context, selectedContactId);
                                refresh();
                            }
                            break;
                            default:
                                return;
                        }
                    }
                };

        private void setupMenu() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String[] items = new String[]{
                    getString(R.string.strPrivacyMenuItemDetail),
                    getString(R.string.strPrivacyMenuItemDelete)
            };
            builder.setItems(items, menuItemClickListener);
            menuDialog = builder.create();
        }

        /**
         * Same pattern as loadSms, but the phone shown comes from the calls row's number column
         * rather than the contact's phone_num.
         */
        private void loadCalls() {
            callItems.clear();
            SQLiteDatabase db = PrivacyDatabase.openDatabase(context, dbName, true);
            Cursor tblCursor = db.rawQuery("SELECT * FROM privacy_contact", null);
            int contactIdCol = tblCursor
                    .getColumnIndex("_id");
            int contactNameCol = tblCursor
                    .getColumnIndex("contact_name");
            tblCursor.moveToFirst();
            while (!tblCursor.isAfterLast()) {
                long id = tblCursor.getLong(contactIdCol);
                String name = tblCursor.getString(contactNameCol);

                // At most one record per contact, the newest by date.
                String cmdString = "SELECT date,number,type FROM calls WHERE privacy_contact_id=?"
                        + " ORDER BY date DESC LIMIT 0,1";

                Cursor subCursor = db.rawQuery(cmdString,
                        new String[]{String.valueOf(id)});

                int dateIndex = subCursor.getColumnIndex("date");
                int phoneIndex = subCursor.getColumnIndex("number");
                int typeIndex = subCursor.getColumnIndex("type");

                if (subCursor.moveToFirst()) {
                    long date = subCursor.getLong(dateIndex);
                    String phone = subCursor.getString(phoneIndex);
                    long callType = subCursor.getLong(typeIndex);

                    HashMap<String, Object> item;
                    item = new HashMap<String, Object>();
                    // Types other than 1, 2 and 3 leave iconType at 0, so no type drawable is
                    // chosen for them.
                    int iconType = 0;
                    // 1: incoming, 2: outgoing, 3: missed
                    if (1L == callType) {
                        iconType = R.drawable.privacy_incoming;
                    } else if (2L == callType) {
                        iconType = R.drawable.privacy_outgoing;
                    } else if (3L == callType) {
                        iconType = R.drawable.privacy_missed_call;
                    }
                    item.put(keyIconType, iconType);
                    item.put(keyIcon, R.drawable.ic_launcher);
                    item.put(keyName, name);
                    item.put(keyPhone, phone);
                    item.put(keyDate,
                            DateFormat.format("yyyy-MM-dd kk:mm", date));
                    item.put(dateKey, date);
                    item.put(keyContactId, id);
                    callItems.add(item);
                }
                subCursor.close();
                tblCursor.moveToNext();
            }

            tblCursor.close();
            db.close();
            if (callItems.isEmpty() == false) {
                callsList.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.idPrivacyCallsPageTip).setVisibility(View.GONE);
            } else {
                callsList.setVisibility(View.GONE);
                rootView.findViewById(R.id.idPrivacyCallsPageTip).setVisibility(View.VISIBLE);
            }
            sortByDate(callItems);
        }

        public void refresh() {
            loadCalls();
            SimpleAdapter ca = (SimpleAdapter) adapter;
            ca.notifyDataSetChanged();
        }
    }

    private TabBar tabBar;
    private ViewPager viewPager;
    private final String logTag = "PrivacyMainActivity";
    private ContactPage contactPage = null;
    private SmsPage smsPage = null;
    private CallsPage callsPage = null;
    /**
     * Taken from the launching intent's show_mode extra, 0 if absent; 0 selects privacy.db, the
     * settings button and the main table on insert, any other value selects privacy_fake.db.
     */
    private int showMode = 0;
    private String dbName = null;

    /**
     * Request codes passed to AppUtils permission checks; the result callbacks switch on them to
     * resume the chain.
     */
    private final int requestPhone = 10000;
    private final int requestContacts = 10001;
    private final int requestCallLog = 10002;
    private final int requestCallPhone = 10003;
    private final int requestDnd = 10004;
    private final int requestNotify = 10005;

    /**
     * Used only by ContactPage.loadContacts to fill in blank stored names.
     */
    AntiUtils.ContactNameResolver contactResolver = new AntiUtils.ContactNameResolver();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the same number the contact page passes to AddContactDialog; the other
        // codes return from permission prompts and each re-runs the step that asked.
        switch (requestCode) {
            case 0: {
                // Only result code 1000 adds a contact; any other result for code 0 is ignored.
                // The "data" extra is a serialized ArrayList wrapped into a PrivacyContact.
                if (resultCode == 1000) {

                    final PrivacyDatabase.PrivacyContact contact =
                            new PrivacyDatabase.PrivacyContact(
                                    (ArrayList) data.getSerializableExtra("data"));
                    showLoading();
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {
                                contactPage.refresh();
                                smsPage.refresh();
                                callsPage.refresh();
                                hideLoading();
                            }
                        }
                    };

                    final Handler handler_ = handler;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Read on the worker when it runs; showMode is set once in onCreate,
                            // so it equals the mode the activity was started with.
                            final boolean isMainTable = (showMode == 0);

                            PrivacyDatabase.insertContact(PrivacyMainActivity.this, dbName,
                                    contact, 0, isMainTable, false);

                            // The empty message has what 0, matching the only branch the handler
                            // acts on, which refreshes all pages and hides the loading view.
                            handler_.sendEmptyMessage(0);
                        }
                    });
                    t.start();
                }
            }
            break;
            case requestPhone: {
                requestPhoneStatePermission();
            }
            break;
            case requestContacts: {
                requestContactsPermission();

            }
            break;
            // Resumes at the call log check, which continues to do-not-disturb and notification
            // checks if granted.
            case requestCallLog: {
                setupHeader();
            }
            break;
            case requestCallPhone: {

            }
            break;
            case requestDnd: {
                requestDndPermission();
            }
            break;
            case requestNotify: {
                requestNotifyPermission();
            }
            break;
        }
    }

    private final View.OnClickListener backClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AppUtils.startActivityClearTop(PrivacyMainActivity.this,
                            NewMainActivity.class);
                }
            };

    @Override
    public void onBackPressed() {
        // Back goes to the main screen through AppUtils.startActivityClearTop instead of the
        // default finish, the same as the title-bar back button.
        AppUtils.startActivityClearTop(PrivacyMainActivity.this,
                NewMainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before anything else in onCreate, since dbName and the settings listener
        // below depend on it and every page load reads dbName.
        showMode = getIntent().getIntExtra("show_mode", 0);
        dbName = (showMode == 0) ? "privacy.db" : "privacy_fake.db";
        // set activity title.
        setTitleRes(R.string.title_secret_protect);
        // create content view.
        this.setContentLayout(R.layout.activity_privacy_main);
        // set on click listener for back button.
        this.setBackListener(backClickListener);
        // The settings button gets a listener only in show mode 0.
        if (showMode == 0) {
            setSettingListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Title, layout and listeners are passed to BaseActivity before its onCreate; the pages
        // are built only after it because setupTabs and setupViewPager find views in the content
        // layout.
        super.onCreate(savedInstanceState);


        // create three pages.
        contactPage = new ContactPage(this, R.layout.layout_privacy_contact_page);
        smsPage = new SmsPage(this, R.layout.layout_privacy_sms_page);
        callsPage = new CallsPage(this, R.layout.layout_privacy_calls_page);

        // setupTabs needs the three pages built, since it reads their root views, and fills
        // pageViews, which the pager adapter from setupViewPager reads, so these two calls must
        // keep this order.
        setupTabs();
        setupViewPager();

        // Starts the permission chain: call phone, phone state, call log, do-not-disturb,
        // notification listener, then contacts. Below API 21 the chain is not started here, so the
        // screen-off receiver is never registered.
        if (Build.VERSION.SDK_INT >= 21) {
            requestCallPhonePermission();
        }

    }

    /**
     * Sorts in place by the raw date under dateKey, newest first. Example: lhs 100, rhs 200 gives
     * rd > ld, so 1, and lhs goes after rhs.
     */
    private void sortByDate(ArrayList<HashMap<String, Object>> data) {
        Collections.sort(data, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs,
                               HashMap<String, Object> rhs) {
                long ld = (Long) lhs.get(dateKey);
                long rd = (Long) rhs.get(dateKey);
                // newest first
                return rd > ld ? 1 : (rd < ld ? -1 : 0);
            }
        });
    }

    /**
     * Appends to pageViews and pageTitles in step with the tab bar, so a tab's position in these
     * lists is its page index; callers pass ids 0, 1, 2 in order so id and index match.
     */
    private void addTab(TabBar bar, int id, int label, int title, View view) {
        bar.addTab(id, getString(label));
        pageViews.add(view);
        pageTitles.add(getString(title));
    }

    /**
     * Checks call log read and write permissions; when granted it goes on to the do-not-disturb
     * check, otherwise the prompt's result returns under requestCallLog.
     */
    private void setupHeader() {
        boolean grantPersion = AppUtils.checkPermissions(getBaseContext(),
                PrivacyMainActivity.this,
                new String[]{Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_CALL_LOG},
                getResources().getString(R.string.splash_calllog_auth),
                requestCallLog, requestCallLog);
        if (grantPersion) {
            Log.d(logTag, "calllog permission granted");

            requestDndPermission();
        }
    }

    /**
     * Last step of the chain; once contact permissions are granted the screen-off receiver is
     * registered, so the activity then closes whenever the screen turns off.
     */
    private void requestContactsPermission() {
        if (AppUtils.checkPermissions(getBaseContext(),
                PrivacyMainActivity.this,
                new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS},
                getResources().getString(R.string.splash_contact_auth),
                requestContacts, requestContacts)) {
            Log.d(logTag, "provider permission granted");
            screenOffReceiver = new ScreenOffReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, intentFilter);
        }
    }

    /**
     * First step. Its prompt uses requestPhone, so a result here resumes at
     * requestPhoneStatePermission instead of repeating this check.
     */
    private void requestCallPhonePermission() {

        if (AppUtils.checkPermission(getBaseContext(),
                PrivacyMainActivity.this,
                Manifest.permission.CALL_PHONE,
                getResources().getString(R.string.splash_tel_auth),
                requestPhone, requestPhone)) {
            Log.d(logTag, "provider permission granted");
            requestPhoneStatePermission();
        }
    }

    /**
     * Phone state is checked under requestPhone too; when granted it continues to the call log
     * check in setupHeader.
     */
    private void requestPhoneStatePermission() {
        if (AppUtils.checkPermission(getBaseContext(),
                PrivacyMainActivity.this,
                Manifest.permission.READ_PHONE_STATE,
                getResources().getString(R.string.splash_tel_auth),
                requestPhone, requestPhone)) {
            Log.d(logTag, "provider permission granted");
            setupHeader();
        }
    }

    /**
     * When AppUtils reports do-not-disturb access granted the chain goes on to the notification
     * listener check; otherwise it resumes through onActivityResult with requestDnd.
     */
    private void requestDndPermission() {

        boolean grantPersion = AppUtils.checkDoNotDisturbPermission(PrivacyMainActivity.this, requestDnd);
        if (grantPersion) {
            Log.d(logTag, "provider checkDoNotDisturbSetting granted");
            requestNotifyPermission();
        }
    }

    /**
     * When granted it moves to the contacts step; a denied state resumes through onActivityResult
     * with requestNotify.
     */
    private void requestNotifyPermission() {

        boolean grantPersion = AppUtils.checkNotificationListenerPermission(getBaseContext(),
                PrivacyMainActivity.this,
                getResources().getString(R.string.splash_notifylistener_auth)
                , requestNotify);
        if (grantPersion) {
            requestContactsPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if one was registered; calling unregisterReceiver for
        // one never registered would throw.
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.d(logTag, "callback");
        // A permanent denial stops the chain for every code except requestCallLog, which always
        // re-runs setupHeader; requestDnd and requestNotify are not handled here because they
        // return through onActivityResult.
        if (requestCode != requestCallLog && AppUtils.isPermanentlyDenied(this, permissions, grantResults)) {
            return;
        }
        if (requestCode == requestPhone) {
            requestPhoneStatePermission();
        } else if (requestCode == requestContacts) {

            requestContactsPermission();
        } else if (requestCode == requestCallLog) {
            setupHeader();
        } else if (requestCode == requestCallPhone) {
            requestCallPhonePermission();
        }

    }

    /**
     * Tab ids equal page indexes. Default edition: SMS 0, calls 1, contacts 2. Otherwise idOffset
     * is 1, SMS is skipped, calls gets 0 and contacts 1, matching the two entries in pageViews.
     */
    private void setupTabs() {
        tabBar = (TabBar) findViewById(R.id.idPrivacyMainTab);
        int idOffset = 0;
        if (EditionConfig.isDefaultEdition()) {
            addTab(tabBar, 0 + idOffset, R.string.strPrivacyPageSms, R.string.strPrivacyPageSms, smsPage.getRootView());
        } else {
            idOffset = 1;
        }
        addTab(tabBar, 1 - idOffset, R.string.strPrivacyPageCalls, R.string.strPrivacyPageCalls, callsPage.getRootView());
        addTab(tabBar, 2 - idOffset, R.string.strPrivacyPageContact, R.string.strPrivacyPageContact, contactPage.getRootView());

        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int tabId) {
                // Tab id is used directly as the pager index, which holds only because addTab
                // keeps ids and list positions equal.
                viewPager.setCurrentItem(tabId);
            }
        });
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixel) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight in step when the page changes by swiping.
            tabBar.setSelect(position);
        }
    };

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.idPrivacyMainViewPager);
        viewPager.setAdapter(createPagerAdapter());
        // API 24 and up uses addOnPageChangeListener; older versions set the single listener
        // through the setter.
        if (Build.VERSION.SDK_INT >= 24) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    private PagerAdapter createPagerAdapter() {
        // Serves the prebuilt views in pageViews; nothing is inflated here, so the same view
        // objects are added and removed as pages come and go.
        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewPager vp = (ViewPager) container;
                vp.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                ViewPager vp = (ViewPager) container;
                vp.removeView(pageViews.get(position));
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles.get(position);
            }
        };
        return adapter;
    }

    /**
     * Filled only by addTab during setupTabs; its size is the page count and its order must match
     * the tab ids.
     */
    private final ArrayList<View> pageViews = new ArrayList<View>();
    private final ArrayList<String> pageTitles = new ArrayList<String>();
}
