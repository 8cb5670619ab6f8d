/*
 * Builds a settings list for a blue-light filter schedule, with one switch row and three rows for
 * the filter mode, start time and finish time, all read from and written to BlueLightCutPrefs.
 * ScheduleAdapter holds ScheduleItem rows that inflate and keep their own views, and the list's
 * click listener passes each click to the row's onClick. Turning the switch on schedules
 * BlueLightCutAlarm; turning it off cancels the alarm and clears the pending mode. The other rows
 * open a mode dialog or a 24-hour time picker only while the schedule is enabled, and after a
 * change they refresh their text and schedule the alarm again.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ikingsoftjp.mguardprooem12.R;

import h2.BaseActivity;
import h2.ScheduleEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.velberia.kmsplus.CornerListView;

import n2.BlueLightCutAlarm;
import n2.BlueLightCutPrefs;
import n2.ModeSelectDialog;

import androidx.core.content.ContextCompat;

public class BlueLightCutScheduleActivity extends BaseActivity {

    public final String TAG = "BlueLightCutSchedule";

    /**
     * Adapter over a fixed list of rows; positions double as item ids, and the click handler casts
     * getItemAtPosition results back to ScheduleItem.
     */
    public class ScheduleAdapter extends BaseAdapter {
        public List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        
        public void addItem(ScheduleItem item){
            items.add(item);
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Ignores the recycled view: each row keeps one View of its own and returns it, and
            // the getView2 call lets the row update its switch image or text from current prefs
            // every time the list redraws.
            return items.get(i).getView2();
        }
        
    }
    
    public ScheduleAdapter scheduleAdapter;
    public ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();

    /**
     * Base row: view stays null until a subclass inflates it in getView2, and refresh is passed
     * down to every entry in children.
     */
    public class ScheduleItem {
        public List<ScheduleItem> children = new ArrayList<ScheduleItem>();
        public View view;

        ScheduleItem() {}

        public View getView2() {
            return this.view;
        }

        /**
         * Does nothing by default; subclasses call it last from their own onClick.
         */
        public void onClick() {}

        public void refresh() {
            for (ScheduleItem i : children) {
                i.refresh();
            }
        }
    }

    /**
     * Switch row whose state is kept in prefs, not in a field; type picks the pref, and only type
     * 1 is handled, so any other type reads as off and ignores setEnabled.
     */
    public class SwitchItem extends ScheduleItem {
        public String title;
        public int type;
        public ImageView switchImage;
        
        SwitchItem(int titleres, int type) {
            title = getString(titleres);
            this.type = type;
        }
        
        @Override
        public View getView2(){
            // The view and its title are built once; the image below is set on every call so it
            // follows the pref even when the pref changed elsewhere.
            if ( this.view == null )
            {
                view = getLayoutInflater().inflate(R.layout.layout_ltext_rimage, null);
                TextView textView = (TextView)view.findViewById(R.id.layout_ltext_rimage_ltext);
                textView.setText(this.title);
                switchImage = (ImageView)view.findViewById(R.id.layout_ltext_rimage_rimage);
            }
            boolean enable = this.isEnabled();
            switchImage.setBackgroundResource(enable?R.drawable.switch_on_normal:R.drawable.switch_off_normal);
            return super.getView2();
        }

        @Override
        public void onClick() {
            // Flips the stored state, writes it, then updates the image at once rather than
            // waiting for the redraw.
            boolean currentState = !this.isEnabled();
            this.setEnabled(currentState);
            switchImage.setBackgroundResource(currentState?R.drawable.switch_on_normal:R.drawable.switch_off_normal);
            super.onClick();
        }
        
        public boolean isEnabled() {
            switch ( this.type ){
            case 1:
                return BlueLightCutPrefs.isEnabled(getBaseContext());
            }
            return false;
        }
        
        public void setEnabled(boolean active){
            switch ( this.type ){
            case 1:
                BlueLightCutPrefs.setEnabled(getBaseContext(), active);
                // Redrawing the list calls getView on each row, which makes the TimeItem rows
                // refresh their text colour for the new state.
                scheduleAdapter.notifyDataSetChanged();

                // On: schedule the alarm from the stored times. Off: cancel it and store an empty
                // pending mode.
                if ( active ) {
                    BlueLightCutAlarm.schedule(getBaseContext());
                }
                else {
                    BlueLightCutAlarm.cancel(getBaseContext());
                    BlueLightCutPrefs.setPendingMode(getBaseContext(), "");
                }
                break;
            }
        }        
    }

    /**
     * Row for one setting chosen by mode: 1 shows the filter mode, 3 the start time, 4 the finish
     * time. Any other mode shows no text and does nothing on click.
     */
    public class TimeItem extends ScheduleItem {
        public TextView startText;
        public TextView valueText;
        public int mode;

        TimeItem(int m) {
            this.mode = m;
        }

        @Override
        public View getView2() {
            // Inflated once with a fixed right arrow; refresh writes label and value together into
            // startText and tests valueText only for null.
            if ( this.view == null ) {
                view = getLayoutInflater().inflate(R.layout.layout_ltext_rtext_rimage, null);
                startText = (TextView)view.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                valueText = (TextView)view.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
                ImageView imageView = (ImageView)view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                imageView.setBackgroundResource(R.drawable.arrow_right);
            }
            // Refreshing on every getView2 call keeps the row current after notifyDataSetChanged.
            refresh();
            return super.getView2();
        }

        @Override
        public void onClick() {
            // While the schedule is off, no dialog opens and super.onClick is skipped; the user
            // only sees a message.
            if (!BlueLightCutPrefs.isEnabled(getBaseContext())) {
                showMessage(R.string.bluelightcut_open_schedule);
                return;
            }
            if ( this.mode == 1 ) {
                Dialog dialog = new ModeSelectDialog(BlueLightCutScheduleActivity.this);
                // Runs on any dismissal, a cancel included, so the alarm is scheduled again even
                // when nothing changed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        refresh();
                        BlueLightCutAlarm.schedule(getBaseContext());
                    }
                });
                dialog.show();
            }
            else if ( this.mode == 3 ){
                // The stored start time is read as epoch milliseconds and split into local hour
                // and minute to preset the picker, which opens in 24-hour mode. Example: a stored
                // time of 22:30 local opens at 22:30; choosing 21:15 calls setStartTime(context,
                // 21, 15), then refreshes and reschedules.
                long time = BlueLightCutPrefs.getStartTime(getBaseContext());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(time));
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        BlueLightCutScheduleActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int i, int i2) {
                                BlueLightCutPrefs.setStartTime(getBaseContext(), i, i2);
                                refresh();
                                BlueLightCutAlarm.schedule(getBaseContext());
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
            else if ( this.mode == 4 ){
                // Same flow as the start time, using the finish-time getter and setter.
                long time = BlueLightCutPrefs.getFinishTime(getBaseContext());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(time));
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        BlueLightCutScheduleActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int i, int i2) {
                                BlueLightCutPrefs.setFinishTime(getBaseContext(), i, i2);
                                refresh();
                                BlueLightCutAlarm.schedule(getBaseContext());
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
            super.onClick();
        }

        @Override
        public void refresh() {
            // Before the first getView2 the views do not exist, so a refresh then does nothing.
            if ( this.startText == null || this.valueText == null ) {
                return;
            }

            String valueStr = formatValue();

            // Each mode writes its label into startText, in the normal colour while the schedule
            // is enabled and the second colour when it is not.
            if (1 == mode) {
                startText.setText(valueStr);
                if (BlueLightCutPrefs.isEnabled(getBaseContext())) {
                    startText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
                } else {
                    startText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
                }
            }
            else if (3 == mode) {
                startText.setText( getString(R.string.bluelightcut_schedule_start_date) + ": " + valueStr);
                if (BlueLightCutPrefs.isEnabled(getBaseContext())) {
                    startText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));

                } else {
                    startText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
                }
            }
            else if (4 == mode) {
                String str = getString(R.string.bluelightcut_schedule_finish_date) + ": " + valueStr;
                startText.setText(str);
                if (BlueLightCutPrefs.isEnabled(getBaseContext())) {
                    startText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
                } else {
                    startText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
                }
            }
            // Passes the refresh on to children after this row's own text is set.
            super.refresh();
        }

        /**
         * Turns the stored setting into display text. For mode 1 the stored mode string picks a
         * localised name, e.g. "TwilightMode" gives bluelightcut_mode_twilight, and any other
         * string, an empty one included, shows as night mode. Modes 3 and 4 format the stored time
         * with BlueLightCutPrefs.formatTime; any other mode returns an empty string.
         */
        public final String formatValue() {
            String value = "";

            if (this.mode == 1) {
                if (BlueLightCutPrefs.getMode(getBaseContext()).equals("NightTimeMode")) {
                    value = getString(R.string.bluelightcut_mode_night);
                } else if (BlueLightCutPrefs.getMode(getBaseContext()).equals("DayTimeMode")) {
                    value = getString(R.string.bluelightcut_mode_day);
                } else if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TwilightMode")) {
                    value = getString(R.string.bluelightcut_mode_twilight);
                } else if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TungstenMode")) {
                    value = getString(R.string.bluelightcut_mode_tungsten);
                } else if (BlueLightCutPrefs.getMode(getBaseContext()).equals("FluorescentMode")) {
                    value = getString(R.string.bluelightcut_mode_fluorescent);
                } else if (BlueLightCutPrefs.getMode(getBaseContext()).equals("CandleLightMode")) {
                    value = getString(R.string.bluelightcut_mode_candlelight);
                } else {
                    // unknown modes are shown as night mode
                    value = getString(R.string.bluelightcut_mode_night);
                }
            }
            else if ( this.mode == 3 ) {
                long cycle = BlueLightCutPrefs.getStartTime(getBaseContext());
                value = BlueLightCutPrefs.formatTime(cycle);
            }
            else if ( this.mode == 4 ) {
                long cycle = BlueLightCutPrefs.getFinishTime(getBaseContext());
                value = BlueLightCutPrefs.formatTime(cycle);
            }
            return value;
        }
    }

    /**
     * Rows are added in a fixed order, switch, mode, start, finish, so list positions 0 to 3 map
     * to those rows in that order.
     */
    public final void initSchedule() {
        scheduleAdapter = new ScheduleAdapter();

        SwitchItem switch1 = new SwitchItem(R.string.bluelightcut_custom_schedule, 1);
        scheduleAdapter.addItem(switch1);

        TimeItem time1 = new TimeItem(1);
        scheduleAdapter.addItem(time1);
        TimeItem time2 = new TimeItem(3);
        scheduleAdapter.addItem(time2);
        TimeItem time3 = new TimeItem(4);
        scheduleAdapter.addItem(time3);

        CornerListView listView = (CornerListView)findViewById(R.id.activity_bluelight_schedule_listview);
        listView.setAdapter(scheduleAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "click item");
                // Each item is a ScheduleItem added in initSchedule, so the cast holds and the
                // click reaches that row's own onClick.
                ScheduleItem item = (ScheduleItem)parent.getItemAtPosition(position);
                item.onClick();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and title are set before super.onCreate; initSchedule runs after it, so the list
        // view lookup comes after the base class setup.
        setContentLayout(R.layout.activity_bluelightcut_schedule);
        setTitleText(getString(R.string.bluelightcut_schedule));
        super.onCreate(savedInstanceState);

        initSchedule();
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
