/*
 * Scans installed apps for cache data on a background AsyncTask, lists those with enough cache and
 * offers a one-tap clear. ScanResultCollector posts each scanned app and each progress step to a
 * static main-thread handler. Each message carries this view under the key "tag", so the handler
 * can call back into the right instance. When the scan ends, the rows are sorted and the button is
 * wired either to the one-tap clear or to a nothing-to-clear toast. The clear runs OneTapClearTask
 * and then reports the scanned total as cleaned space.
 */
package jp.velberia.kmsplus.clear;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.anti.ListViewBinder;

public class CacheClearPagerView extends BaseClearView 
{
    private Context context;
    private Activity activity;
    private View rootView;
    private ArrayList<HashMap<String,Object>> items;
    private SimpleAdapter listAdapter;
    /**
     * Sum of the cache bytes of the listed apps; after the clear it is reported as cleaned space.
     */
    private long totalSize;
    private ScanTask scanTask;
    private final String logTag = "CacheFileClearPagerView";
    /**
     * Set by cancel and read through shouldContinue, so the scan stops at its next progress step.
     */
    private boolean cancelled = false;
    
    public CacheClearPagerView(Activity activity) 
    {
        this.activity = activity;
        this.context = activity.getBaseContext();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.cache_file_clear_pagerview, null);
        // initViews also starts the scan, so constructing this view begins scanning at once.
        initViews();
    }
    
    private boolean isWorthClearing(long cachesize)
    {
        // From API 17 a cache must exceed 12288 bytes to be listed; before that any positive size
        // counts. For example, 12288 is skipped and 12289 is listed on API 17 and later, while 1
        // byte is listed on older versions.
        if (Build.VERSION.SDK_INT >= 17)
        {
          if (cachesize <= 12288L)
            return false;
        }
        else if (cachesize <= 0L)
          return false;
        return true; 
    }
    
    private void initViews() 
    {
        items = new ArrayList<HashMap<String,Object>>();
        // The keys icon, title and detail map in order onto the image and the two text views of
        // each row; checked and cachesize stay in the map but are not bound.
        listAdapter = new ListItemAdapter(
                context,
                items,
                R.layout.layout_li_mtt_mbt_no_rcheckbox,
                new String[]{"icon","title","detail"},
                new int[]{R.id.layout_li_mtt_mbt_rcheckbox_limage,R.id.layout_li_mtt_mbt_rcheckbox_mttext,R.id.layout_li_mtt_mbt_rcheckbox_mbtext}
        );
        listAdapter.setViewBinder(new ListViewBinder());
        ListView list = (ListView) rootView.findViewById(R.id.activity_cache_file_clear_apps);
        list.setAdapter(listAdapter);
        
        startScan();
    }
    
    public View getRootView() 
    {
        return rootView;
    }
    
    protected String formatSize(long cachesize) 
    {
        // Sizes above 1048576 bytes are shown in MB, smaller ones in KB, both with two decimals.
        // For example, 2621440 gives 2.50 MB, while exactly 1048576 gives 1024.00 KB.
        if (cachesize > 1048576L)
          return String.format("%.2f MB", new Object[] { Float.valueOf(1.0F * (float)cachesize / 1024.0F / 1024.0F) });
        return String.format("%.2f KB", new Object[] { Float.valueOf(1.0F * (float)cachesize / 1024.0F) });
    }
    
    protected void updateProgress(HashMap<String,Object> map)
    {
        // Both values arrive boxed in the message map built by shouldContinue, and the bar's
        // maximum is reset on every step.
        int total = (Integer) map.get("total");
        int progress = (Integer) map.get("progress");
        
        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.activity_cache_file_clear_progressbar);
        pb.setMax(total);
        pb.setProgress(progress);
    }
    
    protected void addScanResult(ProcessScanner.AppItem appItem)
    {
        TextView tv_tip = (TextView) rootView.findViewById(R.id.activity_cache_file_clear_tip);
        // The tip names every scanned app, whether or not it ends up listed.
        String oneScannedTip = context.getString(R.string.phone_clear_scanning) + ":" + appItem.label;
        tv_tip.setText(oneScannedTip);
        
        if(isWorthClearing(appItem.cacheBytes))
        {
            // Only apps that pass isWorthClearing are added to the total and the list, and each
            // starts checked.
            totalSize += appItem.cacheBytes;
            HashMap<String,Object> itemMap = new HashMap<String,Object>();
            itemMap.put("icon", appItem.icon);
            itemMap.put("title", appItem.label);
            itemMap.put("checked", true);
            itemMap.put("detail", String.format("%s:%s", context.getString(R.string.app_cache_size), formatSize(appItem.cacheBytes)));
            itemMap.put("cachesize", appItem.cacheBytes);
            items.add(itemMap);
            
            listAdapter.notifyDataSetChanged();
        }
    }
    
    public void startScan()
    {
        // Allows one scan at a time: scanTask stays set until onScanFinish clears it.
        if(scanTask == null)
        {
            scanTask =  new ScanTask(context,uiHandler);
            items.clear();
            listAdapter.notifyDataSetChanged();
            scanTask.execute();
        }
    }
    
    public void cancel()
    {
        cancelled = true;
    }
    
    /**
     * Static, so it holds no reference to any one view; instances reach it through the "tag" entry
     * in each message's map.
     */
    private static final Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            HashMap<String,Object> data = (HashMap<String, Object>) msg.obj;
            CacheClearPagerView ct = (CacheClearPagerView) data.get("tag");
            switch (msg.what) 
            {
            // what 1 carries one scanned app under processInfo, and what 2 carries the total and
            // progress counts.
            case 1:
                ProcessScanner.AppItem appItem = (ProcessScanner.AppItem) data.get("processInfo");
                ct.addScanResult(appItem);
                break;
            case 2:
                ct.updateProgress(data);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Runs inside ScanTask.doInBackground, so it does not touch views; it only packages data into
     * messages for uiHandler.
     */
    class ScanResultCollector extends ProcessScanner 
    {
        private Handler handler;
        
        public ScanResultCollector(Handler handler) 
        {
            this.handler = handler;
        }
        
        @Override
        protected void onAppScanned(ProcessScanner.AppItem appItem) 
        {
            // Message.obtain binds the message to the handler, and sendMessage queues it for the
            // handler's thread.
            Message msg = Message.obtain(handler, 1);
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put("processInfo", appItem);
            data.put("tag", CacheClearPagerView.this);
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @Override
        protected boolean shouldContinue(int totalCount, int progressCount) 
        {
            Message msg = Message.obtain(handler,2);
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put("total", totalCount);
            data.put("progress", progressCount);
            data.put("tag", CacheClearPagerView.this);
            msg.obj = data;
            handler.sendMessage(msg);
            // Each progress step also decides whether the scan goes on; after cancel() it returns
            // false.
            return !cancelled;
        }
    }
    
    class ScanTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        private ScanResultCollector collector;
        
        public ScanTask(Context context,Handler handler) 
        {
            this.context = context;
            collector = new ScanResultCollector(handler);
        }
        
        /*
         * called in worker thread
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            // The whole scan runs here, and its results reach the views only through the
            // collector's messages.
            collector.scanCacheInfo(context);
            return null;
        }
        
        /*
         * called in UI thread
         */
        @Override
        protected void onPostExecute(Void result) 
        {
            onScanFinish();
            super.onPostExecute(result);
        }
        
        /*
         * called in UI thread
         */
        @Override
        protected void onPreExecute() 
        {
            onScanStart();
            super.onPreExecute();
        }
    }
    
    protected void onScanStart()
    {
        Button one_tap = (Button) rootView.findViewById(R.id.activity_cache_file_clear_onekey);
        one_tap.setText(R.string.phone_clear_scanning);
        // The listener is removed so taps do nothing during the scan; onScanFinish sets a new one.
        one_tap.setOnClickListener(null);
        
        ProgressBar top_progressbar = (ProgressBar) rootView.findViewById(R.id.activity_cache_file_clear_progressbar);
        top_progressbar.setVisibility(View.VISIBLE);
        // Max and progress start at zero until the first progress message sets them.
        top_progressbar.setMax(0);
        top_progressbar.setProgress(0);
    }
    
    protected void onScanFinish()
    {
        TextView tv_tip = (TextView) rootView.findViewById(R.id.activity_cache_file_clear_tip);
        String tiptext = context.getString(R.string.exist_cache_app) + ":" + items.size() + " " +
        		context.getString(R.string.can_release_size) + ":" + formatSize(totalSize);
        tv_tip.setText(tiptext);
        
        if(!items.isEmpty())
        {
            // Orders rows by cachesize ascending; for example, 20 KB, 5 MB and 300 KB end up as 20
            // KB, 300 KB, 5 MB.
            Comparator<HashMap<String ,Object>> comparator = new Comparator<HashMap<String ,Object>>()
            {
                public int compare(HashMap<String ,Object> lhs,
                        HashMap<String ,Object> rhs) 
                {
                    long lSize = (Long) lhs.get("cachesize");
                    long rSize = (Long) rhs.get("cachesize");
                    return ((Long) lSize).compareTo((Long) rSize);
                }
            };

            Collections.sort(items,comparator);
            listAdapter.notifyDataSetChanged();
        }
        
        Button one_tap = (Button) rootView.findViewById(R.id.activity_cache_file_clear_onekey);
        View.OnClickListener listener ;
        // With no rows the button only shows a toast; otherwise it starts the one-tap clear.
        if(items.isEmpty())
        {
            one_tap.setText(R.string.phone_clear_finish);
            listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) 
                {
                    Toast.makeText(context, R.string.no_cache_release, Toast.LENGTH_SHORT).show();                     
                }
            };
        }
        else
        {
            one_tap.setText(R.string.phone_clear_onekey);
            listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) 
                {
                    startOneTapClear();                    
                }
            };
        }
        one_tap.setOnClickListener(listener);
        
        ProgressBar top_progressbar = (ProgressBar) rootView.findViewById(R.id.activity_cache_file_clear_progressbar);
        top_progressbar.setVisibility(View.GONE);
        
        // Clearing the task reference lets startScan run a new scan.
        scanTask = null;
    }
    
    class OneTapClearTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        
        public OneTapClearTask(Context context) 
        {
            this.context = context;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            // The clear uses a new ProcessScanner, separate from the scan's collector, and is
            // given none of the rows or their checked flags.
            ProcessScanner processScanner = new ProcessScanner();
            processScanner.scanCaches(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            onClearFinish();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
    
    protected void startOneTapClear()
    {
        Log.d(logTag,"start one tap clear");
        OneTapClearTask oneTapClearTask = new OneTapClearTask(context);
        oneTapClearTask.execute();
    }
    
    protected void onClearFinish()
    {
        TextView tv_tip = (TextView) rootView.findViewById(R.id.activity_cache_file_clear_tip);
        String tiptext = context.getString(R.string.app_clear_finish) + formatSize(totalSize);
        tv_tip.setText(tiptext);
        // The figure reported is totalSize summed during the scan, not an amount measured by the
        // clear.
        AppLogAlarm.addCleanedSpace(activity, totalSize);
        Button one_tap = (Button) rootView.findViewById(R.id.activity_cache_file_clear_onekey);
        one_tap.setText(R.string.phone_clear_finish);
        // After the clear, a tap shows the nothing-to-release toast and closes the activity.
        one_tap.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                Toast.makeText(context, R.string.no_cache_release, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
        
        items.clear();
        listAdapter.notifyDataSetChanged();
    }
    
    class ListItemAdapter extends SimpleAdapter
    {
        public ListItemAdapter(Context context,  List<? extends Map<String,?>> data, int resource,
                String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // The background is set on every row, new or recycled, after SimpleAdapter has bound
            // the data.
            View baseView = super.getView(position, convertView, parent);
            baseView.setBackgroundResource(R.drawable.list_corner_shape);
            return baseView;
        }
    }
}
