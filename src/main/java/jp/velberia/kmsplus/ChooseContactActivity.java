/*
 * Lets the user pick phone numbers and hands them back to the caller as a
 * PrivacyDatabase.PrivacyContact under the "data" extra, with result code 1000. The intent's
 * "type" extra picks one of two helpers. ContactLister fills a checkable list from contacts, SMS
 * conversations or the call log. ManualContactForm takes one typed number and name. ContactLister
 * loads on a background thread and passes rows in batches to a UI-thread Handler, which appends
 * them to the items list that the adapter shows and the OK button reads. A ScreenOffFinisher is
 * registered for the activity's life and unregistered in onDestroy.
 */
package jp.velberia.kmsplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.ListViewBinder;
import jp.velberia.kmsplus.block.PhoneBlockEditConstactActivity;
import jp.velberia.kmsplus.privacy.PrivacyDatabase;

public class ChooseContactActivity extends BaseActivity {
	private final String tag = "ChooseContact";
	/**
	 * Registered in onCreate before any type branch is taken, and unregistered in onDestroy.
	 */
	private ScreenOffFinisher helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate");
		// Type 0 lists contacts, 1 shows manual entry, 2 lists SMS conversations and 3 lists the
		// call log. The lister's mode numbers differ from these values: type 2 becomes mode 1, and
		// type 3 becomes mode 2.
		int type = getIntent().getIntExtra("type", 0);
		helper = new ScreenOffFinisher(this);
		helper.register();
		ContactLister lister;
		switch (type) {
		case 0:
			lister = new ContactLister(this, 0);
			break;
		case 1: {
			// manual input form
			ManualContactForm form = new ManualContactForm(this);
			// Title and layout go to the base class before super.onCreate. The helper looks up its
			// views only after that call, so both branches must keep this order.
			setTitleRes(form.getTitleRes());
			setContentLayout(form.getLayoutRes());
			super.onCreate(savedInstanceState);
			form.setup();
			return;
		}
		case 2:
			lister = new ContactLister(this, 1);
			break;
		case 3:
			lister = new ContactLister(this, 2);
			break;
		default:
			return;
		}
		setTitleRes(lister.getTitleRes());
		setContentLayout(lister.getLayoutRes());
		super.onCreate(savedInstanceState);
		lister.show2();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			helper.unregister();
		}
	}
	
	/**
	 * Builds the list screen for one mode. show2 must be called after super.onCreate, because it
	 * looks up views and starts the loader thread.
	 */
	private class ContactLister {
		private int titleRes = R.string.title_choose_contact;
	    private int layoutRes = R.layout.activity_privacy_choose_contact;
	    
	    /**
	     * These are the values the onCreate switch passes in, not the intent's type values.
	     */
	    private final int MODE_CONTACTS = 0;
	    private final int MODE_SMS = 1;
	    private final int MODE_CALLS = 2;
	    
	    private ListView listView = null;
	    private Button okButton = null;
	    private Button cancelButton = null;
	    private SimpleAdapter adapter = null;
	    private int mode = 0;
	    private Context context = null;
	    /**
	     * Rows the adapter displays. Each map holds "name", "phone_num" and "checked", plus keys
	     * for its mode. The load methods clear it on the loader thread, and the Handler appends
	     * batches to it on the UI thread.
	     */
	    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	    
	    public ContactLister(Context context, int mode) {
	    	this.context = context;
	    	this.mode = mode;
	    }
	    
	    /**
	     * Turns seconds into text. 45 gives "45" and the second string. 120 gives "2" and the
	     * minute string. 125 gives "2", minute, "5", second, because duration - minutes*60 equals
	     * the seconds value.
	     */
	    private String formatDuration(long duration) {

			String time = "";

			if (duration < 60) {
				time = String.format("%d %s", duration, getString(R.string.second));
			} else {
				int minutes = (int) (duration / 60);
				int seconds = (int) (duration % 60);
				if (seconds != 0) {
					time = String.format("%d %s %d %s", minutes,
							getString(R.string.minute), duration - minutes * 60,
							getString(R.string.second));
				} else {
					time = String.format("%d %s", minutes, getString(R.string.minute));
				}
			}

			return time;
		}
	    
	    /**
	     * Runs on the loader thread, not the UI thread. The contacts and calls modes load nothing
	     * when their read permission is missing, and have the UI thread say so.
	     */
	    private void loadItems(Handler handler) {
	    	// The SMS mode goes to its query with no permission check here; a refused query ends
	    	// in loadSms's catch.
	    	switch (mode) {
			case MODE_CONTACTS:
	            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
	            		ChooseContactActivity.this.getBaseContext(), 
	            		Manifest.permission.READ_CONTACTS)) {
	            	loadContacts(handler);
	            } else {
	            	handler.obtainMessage(3, R.string.splash_contact_auth, 0).sendToTarget();
	            }
				break;
			case MODE_CALLS:
				if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
						ChooseContactActivity.this.getBaseContext(), 
						Manifest.permission.READ_CALL_LOG)) {
					loadCallLog(handler);
	            } else {
	            	handler.obtainMessage(3, R.string.splash_calllog_auth, 0).sendToTarget();
	            }
				break;
			case MODE_SMS:
				loadSms(handler);
				break;
			}
	    }
	    
	    /**
	     * Posts one row for each phone number of each contact that has numbers, sorted by display
	     * name. Numbers already in the privacy store or block.db are left out. Rows go out in
	     * lists of 10 as what 0, and the remainder goes out after the loop: 23 kept numbers arrive
	     * as 10, 10, 3. Any exception ends the load silently, and batches already posted stay
	     * shown.
	     */
	    private void loadContacts(Handler handler) {
	    	items.clear();
	    	try {
	            // 取得ContentResolver实例
	            ContentResolver cr = getContentResolver();
	            // 通过ContentResolver获得通讯录的Cursor
	            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");
	            
	            // 如果在第一行
	            if (cursor.moveToFirst()) {
	                // 获得ID列的索引
	                int idColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
	                // 获得姓名列的索引
	                int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	                // 获得是否有电话号码的索引
	                int hasPhoneColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

                    int count = 0;
                    // A local batch, replaced after each post, so the loader never writes to a
                    // list once the UI thread has it.
                    ArrayList<HashMap<String, Object>> Items = new ArrayList<HashMap<String, Object>>();
	                // 遍历所有行
					do {
						// 取得ID值和姓名值
						String contactId = cursor.getString(idColumnIndex);
						String name = cursor.getString(nameColumnIndex);

						// 如果有电话号码
						if (cursor.getInt(hasPhoneColumnIndex) > 0) {
						    // 查询电话号码
						    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						    		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
							if (phones.moveToFirst()) {
								int phoneNumberPos = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
								// PHOTO is read from the phone rows. A null blob falls back to the
								// launcher icon, so "icon" holds either a Bitmap or a drawable id.
								int photoPhonePos = phones.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO);

								do {
									HashMap<String, Object> map = new HashMap<String, Object>();
									String number = phones.getString(phoneNumberPos);
									// A row is made only when both lookups return -1.
									if (PrivacyDatabase.queryNumber(ChooseContactActivity.this, number) == -1
											&& PrivacyDatabase.queryNumberInDb(ChooseContactActivity.this, "block.db",
													number) == -1) {
										byte[] photo = phones.getBlob(photoPhonePos);
										if (photo != null) {
											InputStream inputStream = new ByteArrayInputStream(photo);
											Bitmap bm = BitmapFactory.decodeStream(inputStream);
											map.put("icon", bm);
										} else {
											map.put("icon", R.drawable.ic_launcher);
										}
										map.put("name", name);
										map.put("phone_num", number);
										map.put("checked", false);
										Items.add(map);

										count++;
										// count counts only kept rows, so filtered numbers don't
										// shift the batch boundaries.
										if (count % 10 == 0) {
											Message msg = new Message();
											msg.obj = Items;
											msg.what = 0;
											handler.sendMessage(msg);
											Items = new ArrayList<HashMap<String, Object>>();
										}
									}
								} while (phones.moveToNext());
								
							    phones.close();
							}
						}
	                } while (cursor.moveToNext());
					
					if (Items.size() > 0) {
						Message msg = new Message();
						msg.obj = Items;
						msg.what = 0;
						handler.sendMessage(msg);
					}
	                
	                // 关闭游标
	                cursor.close();
	            }
	        } catch (Exception e1) {
	        }
	    }
	    
		/**
		 * Lists conversations newest first, one row per conversation. Each row holds the address
		 * from canonical-addresses matched on recipient_ids, a contact name that may be null, the
		 * snippet and the formatted date. A conversation with no matching address row is skipped.
		 * Numbers are not checked against either store here. Batches of 10 work as in
		 * loadContacts.
		 */
		private void loadSms(Handler handler) {
			items.clear();

			ContentResolver resolver = context.getContentResolver();
			Uri queryAll = Uri.parse("content://mms-sms/conversations?simple=true");
			try {
				Cursor sms_ids = resolver.query(queryAll, null, null, null, "date DESC");
				Uri canonicalAddressesUri = Uri.parse("content://mms-sms/canonical-addresses");
				int dateIdx = sms_ids.getColumnIndex("date");
				int snippetIdx = sms_ids.getColumnIndex("snippet");
				int recipientIdx = sms_ids.getColumnIndex("recipient_ids");

				int count = 0;
				ArrayList<HashMap<String, Object>> Items = new ArrayList<HashMap<String, Object>>();
				AntiUtils.ContactNameResolver resolver1 = new AntiUtils.ContactNameResolver();
				for (sms_ids.moveToFirst(); !sms_ids.isAfterLast(); sms_ids.moveToNext()) {
					long timeStamp = sms_ids.getLong(dateIdx);
					final String snipent = sms_ids.getString(snippetIdx);

					// recipient_ids is read with getInt as a single number for the _id match.
					Cursor cursor = resolver.query(canonicalAddressesUri, null, "_id=" + sms_ids.getInt(recipientIdx),
							null, null);
					if (!cursor.moveToFirst()) {
						cursor.close();
						continue;
					}
					String address = cursor
							.getString(cursor
									.getColumnIndex("address"));
					String name = resolver1.getContactName(context, address);
					cursor.close();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("phone_num", address);
					// kk is the hour of day counted 1-24.
					map.put("date", DateFormat.format("yyyy-MM-dd kk:mm", timeStamp));
					// The key "snipent" must match the one in the SMS adapter's from array.
					map.put("snipent", snipent);
					map.put("name", name);
					map.put("checked", false);
					Items.add(map);

					count++;
					if (count % 10 == 0) {
						Message msg = new Message();
						msg.obj = Items;
						msg.what = 0;
						handler.sendMessage(msg);
						Items = new ArrayList<HashMap<String, Object>>();
					}
				}
				
				if (Items.size() > 0) {
					Message msg = new Message();
					msg.obj = Items;
					msg.what = 0;
					handler.sendMessage(msg);
				}
				sms_ids.close();
			} catch (Exception e) {
			}
		}
	    
	    /**
	     * Picks the row layout and bindings for the mode. Each getView resets the recycled row's
	     * checkbox from the item's "checked" flag. It then tags the checkbox with its item map and
	     * the row with its checkbox. The item click listener relies on both tags.
	     */
	    private void setupListView() {
	    	listView = (ListView)findViewById(R.id.idPrivacyChooseContactListView);
	    	if (mode == MODE_CONTACTS) {
	    		String[] from = new String[] {"icon", "name", "phone_num"};
	            int[] to = new int[] {R.id.idContactNodeIcon, R.id.idContactNodeName, R.id.idContactNodePhoneNum};
	            adapter = new SimpleAdapter(context, items, R.layout.layout_privacy_choose_contact_node,
	                               from, to) {
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
		            	View v = super.getView(position, convertView, parent);
		                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
		                CheckBox checkBox = (CheckBox)v.findViewById(R.id.idContactCheckBox);
			            checkBox.setChecked((Boolean)item.get("checked"));
			            checkBox.setTag(item);
			            v.setTag(checkBox);
		                
		                return v;
		            }
	    		};
	    	} else if (MODE_SMS == mode) {
	    		String[] from = new String[] {"snipent", "date"};
	            int[] to = new int[] {R.id.idPrivacyChooseBySmsNodeContent, R.id.idPrivacyChooseBySmsNodeTime};
	            adapter = new SimpleAdapter(context, items, R.layout.layout_privacy_choose_by_sms_list_node,
	                from, to) {
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
		            	View v = super.getView(position, convertView, parent);
		                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
		                CheckBox checkBox = (CheckBox)v.findViewById(R.id.idPrivacyChooseBySmsNodeCheckBox);
			            checkBox.setChecked((Boolean)item.get("checked"));
			            checkBox.setTag(item);
			            
			            String name = (String)item.get("name");
			            String phone_num = (String)item.get("phone_num");
					    TextView textView = (TextView)v.findViewById(R.id.idPrivacyChooseBySmsNodeContact);
					    // Falls back to the number when no contact name was found.
					    textView.setText(name != null ? name : phone_num);
					    v.setTag(checkBox);
		                return v;
		            }
	    		};
	    	} else if (MODE_CALLS == mode) {
	    		String[] from = new String[] {"date", "type", "call_time"};
	            // The "type" value is a drawable id, or 0 for call types other than 1, 2 and 3.
	            int[] to = new int[] {R.id.idPrivacyChooseByCallsNodeDate, R.id.idPrivacyChooseByCallsNodeTypeIcon, R.id.idPrivacyChooseByCallsNodeCostTime};
	            adapter = new SimpleAdapter(context, items, R.layout.layout_privacy_choose_by_calls_list_node,
	                from, to) {
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
		            	View v = super.getView(position, convertView, parent);
		                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
		                CheckBox checkBox = (CheckBox)v.findViewById(R.id.idPrivacyChooseByCallsNodeCheckBox);
			            checkBox.setChecked((Boolean)item.get("checked"));
			            checkBox.setTag(item);
			            
			            String name = (String)item.get("name");
			            String phone_num = (String)item.get("phone_num");
					    TextView textView = (TextView)v.findViewById(R.id.idPrivacyChooseByCallsNodeName);
					    textView.setText(name != null ? name : phone_num);
					    v.setTag(checkBox);
		                return v;
		            }
	    		};
	    	}
	    	
	    	if (adapter != null) {
	    		adapter.setViewBinder(new ListViewBinder());
	    	}
            // adapter is still null here for a mode outside 0-2.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
		            // Toggles the row's checkbox and writes the new state into the item map. That
		            // way the state survives view recycling, and the OK button sees it.
		            CheckBox checkBox = (CheckBox)view.getTag();
		            checkBox.setChecked(!checkBox.isChecked());
		            @SuppressWarnings("unchecked")
	            	HashMap<String, Object> item = (HashMap<String, Object>) checkBox.getTag();
	            	item.put("checked", checkBox.isChecked());
                }
            });
	    }
	    
	    /**
	     * Reads the call log newest first. Numbers already in the privacy store or block.db are
	     * skipped. Types 1, 2 and 3 get incoming, outgoing and missed text and icons; other types
	     * get empty text and icon 0. Batches hold 20 rows, so 45 kept calls post 20, 20, 5. Only
	     * SecurityException is caught.
	     */
	    private void loadCallLog(Handler handler) {
			items.clear();

			Uri CALLLOG_URI = CallLog.Calls.CONTENT_URI;
			ContentResolver resolver = context.getContentResolver();
			String[] projection = { CallLog.Calls.DATE,
					CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION };
			try {
				Cursor cur = resolver.query(CALLLOG_URI, projection, null,
						null, "date DESC");
				
				int dateIdx = cur.getColumnIndex(CallLog.Calls.DATE);
				int numberIdx = cur.getColumnIndex(CallLog.Calls.NUMBER);
				int typeIdx = cur.getColumnIndex(CallLog.Calls.TYPE);
				int durationIdx = cur.getColumnIndex(CallLog.Calls.DURATION);
				
				AntiUtils.ContactNameResolver resolver1 = new AntiUtils.ContactNameResolver();
				int count = 0;
				ArrayList<HashMap<String, Object>> Items = new ArrayList<HashMap<String, Object>>();
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					final long timeStamp = cur.getLong(dateIdx);
					final long type = cur.getLong(typeIdx);
					// Normalized once, so the name lookup, the store checks and the returned row
					// all use the same form of the number.
					final String phone_num = AntiUtils.normalizeNumber(cur.getString(numberIdx));
					String name = resolver1.getContactName(context, phone_num);
					long duration = cur.getLong(durationIdx);
					
					String duration_en = "";
					int type_icon = 0;
					if (1 == type) {
						duration_en = getString(R.string.call_income) + " " + formatDuration(duration);
						type_icon = R.drawable.privacy_incoming;
					} else if (2 == type) {
						duration_en = getString(R.string.call_outgo) + " " + formatDuration(duration);
						type_icon = R.drawable.privacy_outgoing;
					} else if (3 == type) {
						duration_en = getString(R.string.call) + " " + formatDuration(duration);
						type_icon = R.drawable.privacy_missed_call;
					}
					
					if (PrivacyDatabase.queryNumber(ChooseContactActivity.this, phone_num) == -1
							&& PrivacyDatabase.queryNumberInDb(ChooseContactActivity.this, "block.db", phone_num) == -1) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("phone_num", phone_num);
						map.put("date", DateFormat.format("yyyy-MM-dd kk:mm", timeStamp));
						map.put("type", type_icon);
						map.put("name", name);
						map.put("checked", false);
						map.put("call_time", duration_en);
						Items.add(map);
						count++;
						if (count % 20 == 0) {
							Message msg = new Message();
							msg.obj = Items;
							msg.what = 0;
							handler.sendMessage(msg);
	
							Items = new ArrayList<HashMap<String, Object>>();
						}
					}
				}
				if (Items.size() > 0) {
					Message msg = new Message();
					msg.obj = Items;
					msg.what = 0;
					handler.sendMessage(msg);
				}
				cur.close();
			} catch (SecurityException e) {
				Log.d(tag, "SecurityException: " + e.getMessage());
			}
		}
	    
	    /**
	     * Collects every row whose "checked" is true into one PrivacyContact. A null name becomes
	     * the no-name string, and 0 is passed as the third value. The result goes back under
	     * "data" with code 1000. With nothing checked, 1000 is still returned, with no entries
	     * added.
	     */
	    private void setupOkButton() {
	    	okButton = (Button)findViewById(R.id.idPrivacyChooseContactOkButton);
	    	okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d(tag, "click ok button");
					
					PrivacyDatabase.PrivacyContact data = new PrivacyDatabase.PrivacyContact();
					for (HashMap<String, Object> map : items) {
						Boolean checked = (Boolean)map.get("checked");
						if (checked) {
							String name = (String)map.get("name");
							if (name == null) {
								name = getString(R.string.strPrivacyNoName);
							}
							String phone_num = (String)map.get("phone_num");
							data.add(new PrivacyDatabase.PrivacyContact.Entry(
									phone_num, name, 0));
						}
					}
					Intent intent = new Intent();
					intent.putExtra("data", data);
			        setResult(1000, intent);
			        finish();
				}
			});
	    }
	    
	    private void setupCancelButton() {
	    	cancelButton = (Button)findViewById(R.id.idPrivacyChooseContactCancelButton);
	    	cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 0 equals RESULT_CANCELED, and no data is sent.
					setResult(0);
					finish();
				}
			});
	    }
	    
		public int getTitleRes() {
		    return titleRes;
		}
		
		public int getLayoutRes() {
		    return layoutRes;
		}
		
		@SuppressLint("HandlerLeak")
		public void show2() {
		    Log.d(tag, "contact init");
		    setupOkButton();
		    setupCancelButton();
		    setupListView();
		    
		    // Created on the UI thread during onCreate, so it is bound to the main looper and
		    // handleMessage runs there. The loader thread only sends it messages.
		    final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						// what 0 delivers a batch, 1 shows the loading indicator, 2 hides it and 3
						// shows the toast whose text id is in arg1.
						items.addAll((ArrayList< HashMap<String, Object> >)msg.obj);
						adapter.notifyDataSetChanged();
						break;
					case 1:
						showLoading();
						break;
					case 2:
						hideLoading();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
						break;
					}
				}

			};

			Runnable runnable = new Runnable(){
 
				@Override
				public void run() {
					// Messages 1 and 2 bracket loadItems. The indicator shows before the first
					// batch and stays until loadItems returns.
					handler.sendEmptyMessage(1);
					
					loadItems(handler);
					
					handler.sendEmptyMessage(2);
				}
			};
			new Thread(runnable).start();
		}
	}
	
	/**
	 * Manual entry form for one number and one name. setup must run after super.onCreate, because
	 * it looks up the views.
	 */
	private class ManualContactForm {
		
		private TextView hintView = null;
		private EditText phoneEdit = null;
		private EditText nameEdit = null;
		
		private Button cancelButton = null;
		private Button okButton = null;
		private Context context = null;
		
		private int titleRes = R.string.strPrivacyNewContact;
		private int layoutRes = R.layout.activity_privacy_add_contact_manual;
		
		public ManualContactForm(Context context) {
			this.context = context;
		}
		
		public int getTitleRes() {
		    return titleRes;
		}
	
		public int getLayoutRes() {
		    return layoutRes;
		}
		
		public void setup() {
			hintView = (TextView)findViewById(R.id.idPrivacyAddContactManualHint);
			phoneEdit = (EditText)findViewById(R.id.idPrivacyAddContactManualPhoneNum);
			nameEdit = (EditText)findViewById(R.id.idPrivacyAddContactManualName);
			
			cancelButton = (Button)findViewById(R.id.idPrivacyAddContactManualCancelButton);
			okButton = (Button)findViewById(R.id.idPrivacyAddContactManualOkButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes without setResult, so the caller gets the default canceled result.
					finish();
				}
			});
			
			// An empty trimmed number shows the hint instead. Otherwise block.db is checked first,
			// so a number found in both stores reports the block-list message. A number found in
			// neither is returned as a one-entry PrivacyContact under "data" with result 1000.
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				@SuppressLint("HandlerLeak") 
				public void onClick(View v) {
					String phone_num = phoneEdit.getText().toString().trim();
					String name = nameEdit.getText().toString().trim();
					if (phone_num.equals("")) {
						hintView.setText(getString(R.string.strPrivacyNoPhoneNum));
						hintView.setVisibility(View.VISIBLE);
					} else {
						Log.d(tag, "insert " + phone_num);
						Log.d(tag, "user name " + name);
						int result = PrivacyDatabase.findNumberInDb(context, "privacy.db", phone_num);
						int result2 =  PrivacyDatabase.findNumberInDb(context, "block.db", phone_num);
						if (result2 != -1) {
							Toast.makeText(context, R.string.blocklist_phonenum_exist, Toast.LENGTH_SHORT).show();
							phoneEdit.requestFocus();
						} else if (result == -1) {
							Intent data = new Intent();
							PrivacyDatabase.PrivacyContact info = new PrivacyDatabase.PrivacyContact();
							info.addContact(phone_num, name, 0);
							data.putExtra("data", info);
					        setResult(1000, data);
					        finish();
						} else {
							Toast.makeText(context, R.string.privacy_phonenum_exist, Toast.LENGTH_SHORT).show();
					        phoneEdit.requestFocus();
						}

					}
				}
			});
			
			phoneEdit.addTextChangedListener(new TextWatcher(){
				private int cursorPos = 0; 
			    int counter = 0;
			    
				@Override
				public void afterTextChanged(Editable s) {
					// Any edit hides the empty-number hint again.
					hintView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					cursorPos = before + count;
					
					String phone_num = phoneEdit.getText().toString().trim();
					String normalized = "";
					try {
						// If normalizeNumber throws, normalized stays empty, so a non-empty field
						// is then cleared.
						normalized = PhoneBlockEditConstactActivity.normalizeNumber(phone_num);
					} catch (Exception ex) {
						Log.i("tqtest", "herer");
						ex.printStackTrace();
					}
					if (!phone_num.equals(normalized)) {
						// setText fires this watcher again with the normalized text. The loop
						// stops once the text matches its normalized form.
						phoneEdit.setText(normalized);
					}
					// Moves the caret to the end after every change, including one made by
					// setText.
					phoneEdit.setSelection(phoneEdit.length());
					cursorPos = phoneEdit.length();
				}
					
			 });
		}
	}
}
