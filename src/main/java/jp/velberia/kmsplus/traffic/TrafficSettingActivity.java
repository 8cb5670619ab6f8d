/*
 * Builds the traffic settings screen from up to three lists of rows. Each row is a SettingItem
 * that inflates and caches its own view, reads its current value from TrafficPrefs in refresh(),
 * and reacts to a tap in performAction(). A tap either flips a stored switch or opens a dialog.
 * The traffic dialogs report a new amount and unit to one of the three listener fields, which save
 * them and rerun the traffic check on a background thread. Each such dialog is subclassed so that
 * its refresh hook also redraws the row that opened it.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.EditionConfig;

public class TrafficSettingActivity extends BaseActivity {

    /**
     * One adapter per list; dayLimitAdapter stays null unless the edition check in setupHeader
     * passes.
     */
    private ItemAdapter limitAdapter,switchAdapter,dayLimitAdapter;

    /**
     * Fills the lists found in the content layout that onCreate sets, so it must run after that
     * layout is in place. Each click handler casts the adapter item back to SettingItem and
     * delegates to its performAction.
     */
    private void setupHeader() {

        switchAdapter = new ItemAdapter();
        switchAdapter.addItem(new NotificationSwitchItem(getBaseContext()));
        switchAdapter.addItem(new WarnSwitchItem(getBaseContext()));

        final CornerListView listH = (CornerListView) findViewById(R.id.listview1);
        listH.setAdapter(switchAdapter);
        listH.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                SettingItem item = (SettingItem) adapter.getItemAtPosition(position);
                item.performAction();
            }
        });

        // The second list holds the monthly amount, the check day and the base amount, in that row
        // order.
        limitAdapter = new ItemAdapter();
        limitAdapter.addItem(new MonthTrafficItem(getBaseContext()));
        limitAdapter.addItem(new CheckDayItem(getBaseContext()));
        limitAdapter.addItem(new BaseTrafficItem(getBaseContext()));


        final CornerListView listH2 = (CornerListView) findViewById(R.id.listview2);
        listH2.setAdapter(limitAdapter);
        listH2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                SettingItem item = (SettingItem) adapter.getItemAtPosition(position);
                item.performAction();
            }
        });

        // The third list, with the daily limit row, is made visible and wired only for this
        // edition; otherwise listview3 is left as the layout defines it.
        if(EditionConfig.isEdition104()){
            dayLimitAdapter = new ItemAdapter();
            dayLimitAdapter.addItem(new DayLimitItem(getBaseContext()));

            final CornerListView listH3 = (CornerListView) findViewById(R.id.listview3);
            listH3.setVisibility(View.VISIBLE);
            listH3.setAdapter(dayLimitAdapter);
            listH3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    SettingItem item = (SettingItem) adapter.getItemAtPosition(position);
                    item.performAction();
                }
            });
        }
    }

    /**
     * Keeps rows in insertion order. getView ignores convertView and returns each item's own
     * cached view, so a row keeps one view for the adapter's life and is refreshed from prefs
     * every time the list draws it.
     */
    class ItemAdapter extends BaseAdapter {

        private List<SettingItem> items = new ArrayList<SettingItem>();

        public void addItem(SettingItem item) {
            this.items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = items.get(position);
            View v = item.createView();
            return v;
        }
    }

    /**
     * Base row with a left label, an optional right value text and an optional right icon.
     * Subclasses fill in values in refresh() through valueView and iconView, so refresh only works
     * after createView has set those fields.
     */
    class SettingItem {

        private Context context;
        private int labelRes;
        private String valueText;
        private int iconRes;
        protected ImageView iconView;
        protected TextView labelView;
        protected TextView valueView;
        private View rootView;

        public void refresh() {

        }

        public void performAction() {

        }

        public SettingItem(Context context, int labelRes, String valueText,int iconRes) {
            this.context = context;
            this.labelRes = labelRes;
            this.valueText = valueText;
            this.iconRes = iconRes;
        }

        /**
         * Inflates on the first call only and caches rootView; later calls go straight to refresh,
         * so the value and switch state are reread from prefs each time the row is drawn.
         */
        public View createView() {

            if (rootView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.layout_ltext_rtext_rimage, null);

                labelView = (TextView) rootView.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                labelView.setText(labelRes);

                valueView = (TextView) rootView.findViewById(R.id.layout_ltext_rtext_rimage_rtext);

                // An empty valueText hides the value. Every subclass here passes "", so the value
                // starts hidden at inflate time until that subclass's refresh makes it visible
                // again.
                if (!TextUtils.isEmpty(valueText))
                    valueView.setText(valueText);
                else
                    valueView.setVisibility(View.GONE);

                iconView = (ImageView) rootView.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                // An icon resource of 0 hides the icon; the switch rows pass 0 and then show a
                // switch drawable in their refresh.
                if(iconRes!=0)
                    iconView.setBackgroundResource(iconRes);
                else
                    iconView.setVisibility(View.GONE);
            }
            refresh();
            return rootView;

        }
    }

    /**
     * Shows the monthly traffic amount and edits it through MonthTrafficDialog, which reports back
     * to monthTrafficListener.
     */
    class MonthTrafficItem extends SettingItem {

        public MonthTrafficItem(Context context) {
            super(context, R.string.traffic_defense_month_traffic, "",R.drawable.arrow_right);
        }

        @Override
        public void refresh() {
            long monthTraffic = TrafficPrefs.getMonthTraffic(getBaseContext());
            // Unit 2 shows the stored number divided by 1024 and cut to a whole GB: 3072 gives 3
            // GB, and 1536 gives 1.5, shown as 1 GB. Any other unit prints the stored number as
            // MB, for example 500 MB.
            if (TrafficPrefs.getMonthTrafficUnit(getBaseContext()) == 2)
                valueView.setText(String.format("%d GB", (int) (monthTraffic / 1024f)));
            else
                valueView.setText(String.format("%d MB", monthTraffic));
            valueView.setVisibility(View.VISIBLE);
            super.refresh();
        }

        @Override
        public void performAction() {
            long monthTraffic = TrafficPrefs.getMonthTraffic(getBaseContext());
            int unit = TrafficPrefs.getMonthTrafficUnit(getBaseContext());
            // The dialog starts from the stored amount and unit. Its overridden refresh hook first
            // redraws this row from prefs, then runs the dialog's own refresh.
            MonthTrafficDialog dialog = new MonthTrafficDialog(TrafficSettingActivity.this, monthTraffic, unit, monthTrafficListener) {
                @Override
                protected void refresh() {
                    MonthTrafficItem.this.refresh();
                    super.refresh();
                }
            };
            dialog.show();
            super.performAction();
        }
    }

    /**
     * Same display rule and dialog flow as the monthly row, but bound to the base traffic prefs
     * and baseTrafficListener.
     */
    class BaseTrafficItem extends SettingItem {

        public BaseTrafficItem(Context context) {
            super(context, R.string.base_traffic_set, "",R.drawable.arrow_right);
        }

        @Override
        public void refresh() {
            long monthTraffic = TrafficPrefs.getBaseTraffic(getBaseContext());
            if (TrafficPrefs.getBaseTrafficUnit(getBaseContext()) == 2)
                valueView.setText(String.format("%d GB", (int) (monthTraffic / 1024f)));
            else
                valueView.setText(String.format("%d MB", monthTraffic));
            valueView.setVisibility(View.VISIBLE);
            super.refresh();
        }

        @Override
        public void performAction() {
            long monthTraffic = TrafficPrefs.getBaseTraffic(getBaseContext());
            int unit = TrafficPrefs.getBaseTrafficUnit(getBaseContext());
            MonthTrafficDialog dialog = new MonthTrafficDialog(TrafficSettingActivity.this, monthTraffic, unit, baseTrafficListener) {
                @Override
                protected void refresh() {
                    BaseTrafficItem.this.refresh();
                    super.refresh();
                }
            };
            dialog.show();
            super.performAction();
        }
    }

    /**
     * Daily limit row, built only in the edition that shows the third list; it uses the day-limit
     * prefs and dayLimitListener.
     */
    class DayLimitItem extends SettingItem {

        public DayLimitItem(Context context) {
            super(context, R.string.trafic_day_limit_set, "",R.drawable.arrow_right);
        }

        @Override
        public void refresh() {
            long monthTraffic = TrafficPrefs.getDayLimitTraffic(getBaseContext());
            if (TrafficPrefs.getDayLimitTrafficUnit(getBaseContext()) == 2)
                valueView.setText(String.format("%d GB", (int) (monthTraffic / 1024f)));
            else
                valueView.setText(String.format("%d MB", monthTraffic));
            valueView.setVisibility(View.VISIBLE);
            super.refresh();
        }

        @Override
        public void performAction() {
            long monthTraffic = TrafficPrefs.getDayLimitTraffic(getBaseContext());
            int unit = TrafficPrefs.getDayLimitTrafficUnit(getBaseContext());
            MonthTrafficDialog dialog = new MonthTrafficDialog(TrafficSettingActivity.this, monthTraffic, unit, dayLimitListener) {
                @Override
                protected void refresh() {
                    DayLimitItem.this.refresh();
                    super.refresh();
                }
            };
            dialog.show();
            super.performAction();
        }
    }

    /**
     * Shows the stored check day as a bare number, with no unit handling.
     */
    class CheckDayItem extends SettingItem {

        public CheckDayItem(Context context) {
            super(context, R.string.traffic_defense_checkday, "",R.drawable.arrow_right);
        }

        @Override
        public void refresh() {
            int checkday = TrafficPrefs.getMonthCheckday(getBaseContext());
            valueView.setText(String.format("%d", checkday));
            valueView.setVisibility(View.VISIBLE);
            super.refresh();
        }

        @Override
        public void performAction() {
            // The anonymous subclass overrides nothing, so unlike the traffic rows this dialog is
            // given no hook that redraws the row.
            MonthCheckDayDialog dialog = new MonthCheckDayDialog(TrafficSettingActivity.this) {
            };
            dialog.show();
            super.performAction();
        }
    }

    /**
     * Switch row whose icon shows the stored notification state rather than a fixed arrow.
     */
    class NotificationSwitchItem extends SettingItem {

        public NotificationSwitchItem(Context context) {
            super(context, R.string.traffic_defense_notification, "",0);
        }

        @Override
        public void refresh() {
            boolean notify = TrafficPrefs.isTrafficNotification(getBaseContext());
            iconView.setBackgroundResource(notify?R.drawable.switch_on_normal:R.drawable.switch_off_normal);
            iconView.setVisibility(View.VISIBLE);
            super.refresh();
        }

        /**
         * Updates the icon and the pref together. It then either asks TrafficDefenseManager to
         * check limits when switched on, or to cancel its notification when switched off.
         */
        public void setNotificationEnabled(boolean enabled){
            iconView.setBackgroundResource(enabled?R.drawable.switch_on_normal:R.drawable.switch_off_normal);
            TrafficPrefs.setTrafficNotification(getBaseContext(), enabled);
            if (enabled)
                TrafficDefenseManager.getInstance(TrafficSettingActivity.this).checkLimits();
            else
                TrafficDefenseManager.getInstance(TrafficSettingActivity.this).cancelNotification();
        }

        @Override
        public void performAction() {

            // While defense is off, a tap only shows a toast and leaves the notification pref
            // unchanged.
            if(!TrafficPrefs.isDefenseOpened(getBaseContext())) {
                showToastRes(R.string.toast_traffic_switch);
                return;
            }

            boolean enabled = TrafficPrefs.isTrafficNotification(getBaseContext());
            setNotificationEnabled(!enabled);

            super.performAction();
        }
    }

    /**
     * Switch row that flips the warning pref on each tap, with no dependency on the defense
     * switch; the icon is set from the new value before it is saved.
     */
    class WarnSwitchItem extends SettingItem{
        public WarnSwitchItem(Context context) {
            super(context, R.string.traffic_warn_switch, "",0);
        }

        @Override
        public void refresh() {
            boolean warn = TrafficPrefs.isTrafficWarn(getBaseContext());
            iconView.setBackgroundResource(warn?R.drawable.switch_on_normal:R.drawable.switch_off_normal);
            iconView.setVisibility(View.VISIBLE);
            super.refresh();
        }

        @Override
        public void performAction() {
            boolean warn = TrafficPrefs.isTrafficWarn(getBaseContext());
            iconView.setBackgroundResource(!warn?R.drawable.switch_on_normal:R.drawable.switch_off_normal);
            TrafficPrefs.setTrafficWarn(getBaseContext(), !warn);
            super.performAction();
        }
    }

    /**
     * Saves the new monthly amount and unit, then runs checkTraffic on a new thread so the check
     * stays off the UI thread; each set starts another thread.
     */
    private MonthTrafficDialog.OnTrafficSetListener monthTrafficListener = new MonthTrafficDialog.OnTrafficSetListener() {
        @Override
        public void onTrafficSet(long traffic, int unit) {
            TrafficPrefs.setMonthTraffic(getBaseContext(),traffic);
            TrafficPrefs.setMonthTrafficUnit(getBaseContext(), unit);
            new Thread() {
                @Override
                public void run() {
                    TrafficDefenseManager.getInstance(getBaseContext()).checkTraffic();
                    super.run();
                }
            }.start();
        }
    };

    /**
     * Saves the base amount and unit, then reruns the same traffic check on its own thread.
     */
    private MonthTrafficDialog.OnTrafficSetListener baseTrafficListener = new MonthTrafficDialog.OnTrafficSetListener() {
        @Override
        public void onTrafficSet(long traffic, int unit) {
            TrafficPrefs.setBaseTraffic(getBaseContext(), traffic);
            TrafficPrefs.setBaseTrafficUnit(getBaseContext(), unit);
            new Thread() {
                @Override
                public void run() {
                    TrafficDefenseManager.getInstance(getBaseContext()).checkTraffic();
                    super.run();
                }
            }.start();
        }
    };

    /**
     * Saves the daily limit and unit, then reruns the traffic check on its own thread, as the
     * other two listeners do.
     */
    private MonthTrafficDialog.OnTrafficSetListener dayLimitListener = new MonthTrafficDialog.OnTrafficSetListener() {
        @Override
        public void onTrafficSet(long traffic, int unit) {
            TrafficPrefs.setDayLimitTraffic(getBaseContext(),traffic);
            TrafficPrefs.setDayLimitTrafficUnit(getBaseContext(), unit);
            new Thread() {
                @Override
                public void run() {
                    TrafficDefenseManager.getInstance(getBaseContext()).checkTraffic();
                    super.run();
                }
            }.start();
        }
    };

    /**
     * The title and content layout are set before super.onCreate. setupHeader comes after it
     * because it looks up listview1 to listview3 in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTitleRes(R.string.traffic_setting);
        setContentLayout(R.layout.activity_anti_scan_setting);

        super.onCreate(savedInstanceState);

        setupHeader();

    }

}
