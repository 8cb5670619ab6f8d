/*
 * Builds the anti-scan settings screen from two lists of row objects. The first list holds two
 * on/off switches, and the second holds scheduled-scan rows, with the title row owning the weekday
 * and time rows as children. ItemAdapter hands each row's own cached view to the list, and a click
 * goes to that row's onClick. Values are read from and written to PreferenceStore, and each
 * schedule change refreshes the affected rows and then calls AntiScanManager.scheduleScan.
 * onCreate sets title and layout before super.onCreate, and setupHeader then needs listview1 and
 * listview2 from that layout.
 */
package jp.velberia.kmsplus.anti;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.PreferenceStore;

public class AntiScanSettingActivity extends BaseActivity {

    private void setupHeader() {

        // Switch ids 1 and 2 select install defense and deep scan in SwitchItem.
        ItemAdapter adapter = new ItemAdapter();
        adapter.addItem(new SwitchItem(R.string.open_defense, 1));
        adapter.addItem(new SwitchItem(R.string.scan_all_file, 2));

        CornerListView listView = (CornerListView) findViewById(R.id.listview1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                item.onClick();
            }
        });

        // The variable is reused for the second list, while the first adapter stays attached to
        // listview1.
        adapter = new ItemAdapter();

        ValueItem titleItem = new ValueItem(1);
        adapter.addItem(titleItem);

        ValueItem weekItem = new ValueItem(2);
        // Making the weekday and time rows children of the title row means that refreshing the
        // title, as after the mode dialog, also refreshes them.
        titleItem.addChild(weekItem);
        adapter.addItem(weekItem);

        ValueItem timeItem = new ValueItem(3);
        titleItem.addChild(timeItem);
        adapter.addItem(timeItem);

        listView = (CornerListView) findViewById(R.id.listview2);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                item.onClick();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.anti_scan_setting);
        setContentLayout(R.layout.activity_anti_scan_setting);
        super.onCreate(savedInstanceState);

        setupHeader();
    }

    class ItemAdapter extends BaseAdapter {

        /**
         * Rows in display order; the position in getItem and getView indexes this list.
         */
        List<SettingItem> items = new ArrayList<SettingItem>();

        public void addItem(SettingItem item) {
            items.add(item);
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
            // convertView is ignored, and each row returns its own view, built on its first call.
            return item.createView();
        }

    }

    /**
     * Base row: view stays null until a subclass's createView inflates it. refresh cascades to the
     * children, and onClick does nothing here.
     */
    class SettingItem {

        protected View view;
        protected List<SettingItem> children = new ArrayList<SettingItem>();

        public View createView() {
            return view;
        }

        public void addChild(SettingItem item) {
            this.children.add(item);
        }

        public void onClick() {
        }

        public void refresh() {

            for (SettingItem item : children) {

                item.refresh();
            }
        }
    }

    class ValueItem extends SettingItem {

        /**
         * Row kind as used by getValueText and onClick: 1 is the schedule title, 2 the weekday and
         * 3 the time.
         */
        private int type;

        private TextView titleView;
        private TextView valueView;

        public ValueItem(int type) {
            super();
            this.type = type;
        }

        /**
         * Returns the left-hand text for the row: the fixed title for 1, the stored weekday name
         * for 2, the stored time text for 3, and empty for any other type.
         */
        private String getValueText() {

            String value = "";

            PreferenceStore store = PreferenceStore.getInstance(getBaseContext());

            switch (type) {
                case 1:
                    value = getString(R.string.schedule_scan);
                    break;

                case 2:
                    value = store.getScheduleWeekdayName();
                    break;

                case 3:
                    value = store.getScheduleScanTimeText();
                    break;

                default:
            }

            return value;
        }

        public View createView() {

            // The view is inflated once and reused, but every call still refreshes the texts from
            // preferences.
            if (view == null) {

                view = getLayoutInflater().inflate(R.layout.layout_ltext_rtext_rimage, null);

                titleView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                valueView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
                ImageView arrowView = (ImageView) view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                arrowView.setBackgroundResource(R.drawable.arrow_right);
            }

            refresh();

            return super.createView();
        }

        public void onClick() {

            PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
            int scanMode = store.getScheduleScanMode();

            // In schedule mode 2 only the title row responds, and the other rows show a toast. In
            // mode 1 the weekday row does nothing while the time row stays editable. For example,
            // tapping the time row opens the picker in mode 1 but shows the toast in mode 2.
            if (2 == scanMode && type != 1) {


                showToastRes(R.string.please_open_schedule_scan);
                return;
            }

            if (1 == scanMode && type == 2) {
                return;
            }

            switch (type) {
                case 1:
                {
                    // On dismiss, the title row refreshes, and through its children so do the
                    // weekday and time rows; then the scan is rescheduled.
                    ScheduleModeDialog d = new ScheduleModeDialog(AntiScanSettingActivity.this);
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refresh();

                            AntiScanManager.scheduleScan(getBaseContext());

                        }
                    });
                    d.show();
                }
                break;

                case 2:
                {
                    WeekdayDialog dialog = new WeekdayDialog(AntiScanSettingActivity.this);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refresh();

                            AntiScanManager.scheduleScan(getBaseContext());

                        }
                    });
                    dialog.show();
                }
                break;
                case 3:
                {
                    // The stored time is a millisecond timestamp. It seeds the picker's hour and
                    // minute in the default time zone, and the picker runs in 24-hour mode.
                    long time = PreferenceStore.getInstance(getBaseContext()).getScheduleScanTime();
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date(time));

                    TimePickerDialog d = new TimePickerDialog(AntiScanSettingActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
                                    // Only the hour and minute go to the store. This row then
                                    // refreshes and the scan is rescheduled.
                                    store.setScheduleScanTime(hourOfDay, minute);
                                    refresh();

                                    AntiScanManager.scheduleScan(getBaseContext());

                                }
                            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                    d.show();
                }
                break;
                default:
                    break;
            }

            super.onClick();
        }

        @Override
        public void refresh() {

            // Nothing happens until createView has bound the text views, so a refresh that
            // cascades from the title row before a child's view exists is skipped.
            if (titleView == null || valueView == null) {
                return;
            }

            String title = getValueText();
            titleView.setText(title);

            PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
            int scanMode = store.getScheduleScanMode();

            // The weekday text uses the second colour in modes 1 and 2, and the time text only in
            // mode 2, matching the rows onClick blocks. Otherwise the normal colour is used, and
            // the title row's colour is left unchanged.
            if (2 == type) {

                if (2 == scanMode || 1 == scanMode) {
                    titleView.setTextColor(ContextCompat.getColor(
                            getBaseContext(), R.color.second));

                } else {
                    titleView.setTextColor(ContextCompat.getColor(
                            getBaseContext(), R.color.normal));
                }

            } else if (3 == type) {

                if (2 == scanMode) {
                    titleView.setTextColor(ContextCompat.getColor(
                            getBaseContext(), R.color.second));

                } else {
                    titleView.setTextColor(ContextCompat.getColor(
                            getBaseContext(), R.color.normal));
                }
            }

            // Only the title row shows a right-hand value, which is the name of the current mode.
            if (type == 1) {
                String mode = PreferenceStore.getInstance(getBaseContext()).getScheduleModeName(scanMode);
                valueView.setText(mode);
            }
            // Cascades to the children; for the title row this updates the weekday and time rows.
            super.refresh();
        }
    }

    class SwitchItem extends SettingItem {

        private String titleText;
        private int settingId;

        private ImageView switchView;

        public SwitchItem(int titleRes, int settingId) {
            super();
            // The title text is resolved once, at construction.
            this.titleText = getString(titleRes);
            this.settingId = settingId;
        }

        public View createView() {

            if (view == null) {

                view = getLayoutInflater().inflate(R.layout.layout_ltext_rimage, null);

                TextView text = (TextView) view.findViewById(R.id.layout_ltext_rimage_ltext);
                text.setText(titleText);

                switchView = (ImageView) view.findViewById(R.id.layout_ltext_rimage_rimage);
            }

            // The switch image is reset from preferences on every getView, so it follows the
            // stored value.
            boolean on = isSwitchOn();
            switchView.setBackgroundResource(on ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);

            return super.createView();
        }

        protected void setSwitchState(boolean on) {

            PreferenceStore store = PreferenceStore.getInstance(getBaseContext());

            // Ids other than 1 and 2 store nothing.
            switch (settingId) {
                case 1:
                    store.setAppInstallDefense(on);
                    break;

                case 2:
                    store.setDeepScan(on);
                    break;

                default:
                    break;
            }
        }

        public void onClick() {

            // Toggles from the stored value rather than from the image, then updates the image
            // directly without rebuilding the view.
            boolean on = !isSwitchOn();
            setSwitchState(on);

            switchView.setBackgroundResource(on ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);

            super.onClick();
        }

        protected boolean isSwitchOn() {
            boolean on = false;

            PreferenceStore store = PreferenceStore.getInstance(getBaseContext());

            // Ids other than 1 and 2 read as off.
            switch (settingId) {
                case 1:
                    on = store.isAppInstallDefense();
                    break;

                case 2:
                    on = store.isDeepScan();
                    break;
            }

            return on;
        }
    }
}
