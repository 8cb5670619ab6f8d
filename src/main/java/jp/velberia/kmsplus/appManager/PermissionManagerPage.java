/*
 * For eight fixed permission groups, counts how many installed non-system apps request any
 * permission in the group, and shows one list row per group. buildPermissionGroups fills
 * permissionItems with each group's title, intro, icon and permission names. startScan matches
 * every app's requested permissions against those names on a worker thread and hands the per-group
 * package lists to a handler, which stores them in each item and refreshes the list. Tapping a
 * group starts its intent with request code 6, and the result triggers a new scan.
 */
package jp.velberia.kmsplus.appManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionManagerPage extends BasePage {
	Context context;
	View rootView;
	TextView titleText;
	ListView listView;
	
	/**
	 * Number of groups; it must match cases 0 to 7 in buildPermissionGroups and the number of
	 * lists in results.
	 */
	final int groupCount = 8;
	
	PermissionAdapter permissionAdapter;
	ArrayList<PermissionItem> permissionItems;
	
	@Override
	public void startScan() {
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					// results holds one list per group, in the same order as permissionItems. Each
					// item's packages are replaced rather than merged, so a rescan drops apps that
					// no longer match.
					ArrayList<ArrayList<String>> results = (ArrayList<ArrayList<String>>) msg.obj;
					for(int i = 0; i < groupCount; i++) {
						permissionItems.get(i).packages.clear();
						permissionItems.get(i).packages.addAll(results.get(i));
					}
					permissionAdapter.notifyDataSetChanged();
					titleText.setText(context.getString(R.string.app_mgr_permission_scan_finish));
					break;
				default:
					break;
				}
			}
		};
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				PackageManager packageManager = context.getPackageManager();

				List<ApplicationInfo> allApplications = packageManager
						.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				
				ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>();
				for(int i = 0; i < groupCount; i++) {
					results.add(new ArrayList<String>());
				}
				
				// A failure for one app, such as NameNotFoundException if the app was removed in
				// the meantime, is printed and the loop moves on to the next app.
				for (ApplicationInfo appInfo : allApplications) {
					try {
						// Skip system apps and this app itself
						if(((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) ||
								context.getPackageName().equals(appInfo.packageName))
							continue;
						
						PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
						
						String permissionArray[] = packageInfo.requestedPermissions;
						if(permissionArray == null || permissionArray.length <= 0)
							continue;
						
						for(String perm : permissionArray) {
							// An app is added to every group in which any of its requested
							// permissions matches, ignoring case, and at most once per group. An
							// app asking for both location permissions appears once in group 0;
							// one asking for READ_SMS and SEND_SMS appears in groups 3 and 4.
							for(int i = 0; i < groupCount; i++) {
								PermissionItem item = permissionItems.get(i);
								for(int j = 0; j < item.permissions.size(); j++) {
									if(perm.equalsIgnoreCase(item.permissions.get(j))) {
										if(results.get(i).contains(appInfo.packageName) == false) {
											results.get(i).add(appInfo.packageName);
											continue;
										}
									}
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.obj = results;
				handler.sendMessage(msg);
			
			}
		}).start();
		
	}

	/**
	 * This page keeps no busy flag and reports idle even while a scan runs.
	 */
	@Override
	public boolean isIdle() {
		return true;
	}

	public View getRootView() {
		return rootView;
	}
	
	/**
	 * The Activity itself is kept as the context; the item click casts it back to start
	 * activities.
	 */
	public PermissionManagerPage(Activity activity) {
		context = activity;
		initViews();
	}
	
	/**
	 * Builds the eight groups in display order and puts each item's name and intro into its intent
	 * as extras.
	 */
	private void buildPermissionGroups() {
		permissionItems = new ArrayList<PermissionItem>();
		for(int i=0;i<groupCount;i++){
			PermissionItem item=new PermissionItem(context);
			
			switch(i){
				case 0:
					item.name=context.getString(R.string.permission_location);
					item.intro=context.getString(R.string.permission_location_intro);
					item.iconRes=R.drawable.p_loc;
					item.permissions.add(PermissionNames.accessCoarseLocation);
					item.permissions.add(PermissionNames.accessFineLocation);
					item.permissions.add(PermissionNames.accessMockLocation);
					break;
				case 1:
					item.name=context.getString(R.string.permission_device);
					item.intro=context.getString(R.string.permission_device_intro);
					item.iconRes=R.drawable.p_device;
					item.permissions.add(PermissionNames.readPhoneState);
					break;
				case 2:
					item.name=context.getString(R.string.permission_dial);
					item.iconRes=R.drawable.p_dial;
					item.intro=context.getString(R.string.permission_dial_intro);
					item.permissions.add(PermissionNames.callPhone);
					item.permissions.add(PermissionNames.callPrivileged);
					break;
				case 3:
					item.name=context.getString(R.string.permission_sms);
					item.iconRes=R.drawable.p_sms_log;
					item.intro=context.getString(R.string.permission_sms_intro);
					item.permissions.add(PermissionNames.readSms);
					item.permissions.add(PermissionNames.broadcastSms);
					item.permissions.add(PermissionNames.writeSms);
					item.permissions.add(PermissionNames.receiveSms);
					break;
				case 4:
					item.name=context.getString(R.string.permission_sms_send);
					item.iconRes=R.drawable.p_sms_send;
					item.intro=context.getString(R.string.permission_sms_send_intro);
					item.permissions.add(PermissionNames.sendSms);
					break;
				case 5:
					item.name=context.getString(R.string.permission_contacts);
					item.iconRes=R.drawable.p_contact;
					item.intro=context.getString(R.string.permission_contacts_intro);
					item.permissions.add(PermissionNames.readContacts);
					item.permissions.add(PermissionNames.writeContacts);
					break;
				case 6:
					item.name=context.getString(R.string.permission_calllog);
					item.iconRes=R.drawable.p_call_log;
					item.intro=context.getString(R.string.permission_calllog_intro);
					item.permissions.add(PermissionNames.readCallLog);
					item.permissions.add(PermissionNames.writeCallLog);
					break;
				case 7:
					item.name=context.getString(R.string.permission_account);
					item.iconRes=R.drawable.p_account;
					item.intro=context.getString(R.string.permission_account_intro);
					item.permissions.add(PermissionNames.authenticateAccounts);
					item.permissions.add(PermissionNames.accountManage);
					item.permissions.add(PermissionNames.getAccounts);
					item.permissions.add(PermissionNames.manageAccounts);
					break;
				default:
					break;
					
			}
			item.intent.putExtra("name", item.name);
			item.intent.putExtra("intro", item.intro);
			permissionItems.add(item);
		}
	}
	

	/**
	 * Adapter over permissionItems; positions index that list directly and also serve as item ids.
	 */
	class PermissionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return permissionItems.size();
		}

		public PermissionItem getPermissionItem(int position) {
			return permissionItems.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getPermissionItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh view on every call without reusing convertView; the second text shows
		 * the number of matched packages.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view=inflater.inflate(R.layout.listitem_permission, null);
			PermissionItem item=getPermissionItem(position);
			
			TextView name=(TextView)view.findViewById(R.id.tv_name);
			name.setText(item.name);
			TextView desc=(TextView)view.findViewById(R.id.tv_desc);
			desc.setText(""+item.packages.size());
			ImageView icon=(ImageView)view.findViewById(R.id.iv_icon);
			icon.setBackgroundResource(item.iconRes);
			return view;
		}
		
	}

	private void initViews() {
		buildPermissionGroups();
		
		rootView = LayoutInflater.from(context).inflate(R.layout.layout_permission_manager, null);
		titleText = (TextView)rootView.findViewById(R.id.layout_permission_manager_textview);
		
		listView=(ListView)rootView.findViewById(R.id.layout_permission_manager_listview);
		permissionAdapter=new PermissionAdapter();
		listView.setAdapter(permissionAdapter);
		listView.setSelector(R.drawable.list_corner_shape);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Does nothing when the item has no intent or its "pkgs" extra is empty; otherwise
				// it starts the intent with request code 6.
				PermissionItem permissionItem = (PermissionItem)adapterView.getItemAtPosition(i);
				Intent intent = permissionItem.intent;
				if(intent == null)
					return;
				
				ArrayList<String> pkgs = intent.getStringArrayListExtra("pkgs");
				if(pkgs.size() == 0)
					return;
				else {
					((Activity)context).startActivityForResult(intent, 6);
				}
			}
		});
	}

	/**
	 * Request code 6 comes back from a group's screen started by the item click, and startScan
	 * recounts every group.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 6) {
			startScan();
		}
	}
}
