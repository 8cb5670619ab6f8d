/*
 * Edits the custom blocking options of one block mode, which comes from the "type" extra, and
 * writes every change straight into BlockSettings. setupHeader builds one ModeItem per option row:
 * six rows (options 0 to 5) in the default edition, otherwise options 0, 1, 3 and 5. ModeAdapter
 * hands each row's cached view to the list. A row click calls ModeItem.toggle, which flips that
 * row's checkbox and stores the new value for the option number held in type.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;

public class PhoneBlockCustomModeEditActivity extends BaseActivity {

    /**
     * Block mode whose options are shown; every ModeItem reads and writes its option for this
     * value. It defaults to 1 when the extra is absent.
     */
    private int mode;

    /**
     * Rows in display order; adapter positions index directly into this list.
     */
    private List<ModeItem> items;

    private ModeAdapter adapter;

    /**
     * One option row; it keeps its inflated view so toggle and createView act on the same
     * checkbox.
     */
    class ModeItem {
        private String label;

        private int labelResId;

        /**
         * Option number that selects the matching isCustomModeOptionN/setCustomModeOptionN pair;
         * any value outside 0 to 5 reads as unchecked and saves nothing.
         */
        private int type;

        private Context context;

        private View view;

        public ModeItem(Context context, String label, int labelResId, int type) {
            this.context = context;
            this.label = label;
            this.type = type;
            this.labelResId = labelResId;
        }

        /**
         * Uses the cached view, so createView must already have run for this item. Example: option
         * 2 shown checked is clicked, the box becomes unchecked and setCustomModeOption2(mode,
         * false) is stored.
         */
        public void toggle() {
            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.layout_ltext_rtext_rcheckbox_checkbox);
            boolean checked = !checkBox.isChecked();
            checkBox.setChecked(checked);

            BlockSettings settings = BlockSettings.getInstance(context);

            switch (type) {
                case 0:
                    settings.setCustomModeOption0(mode, checked);
                    break;
                case 1:
                    settings.setCustomModeOption1(mode, checked);
                    break;
                case 2:
                    settings.setCustomModeOption2(mode, checked);
                    break;
                case 3:
                    settings.setCustomModeOption3(mode, checked);
                    break;
                case 4:
                    settings.setCustomModeOption4(mode, checked);
                    break;
                case 5:
                    settings.setCustomModeOption5(mode, checked);
                    break;
                default:
                    break;
            }
        }

        /**
         * Inflates once and then reuses the view, but reloads the checkbox state from
         * BlockSettings on every call, so a redrawn row shows the stored value.
         */
        public View createView() {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_ltext_rtext_checkbox, null);

                TextView text1 = (TextView) view.findViewById(R.id.layout_ltext_rtext_checkbox_text1);
                text1.setText(label);
                TextView text2 = (TextView) view.findViewById(R.id.layout_ltext_rtext_checkbox_text2);
                // labelResId is a string resource id, so setText(int) looks up the text.
                text2.setText(labelResId);
            }

            BlockSettings settings = BlockSettings.getInstance(context);

            boolean checked = false;
            switch (type) {
                case 0:
                    checked = settings.isCustomModeOption0(mode);
                    break;
                case 1:
                    checked = settings.isCustomModeOption1(mode);
                    break;
                case 2:
                    checked = settings.isCustomModeOption2(mode);
                    break;
                case 3:
                    checked = settings.isCustomModeOption3(mode);
                    break;
                case 4:
                    checked = settings.isCustomModeOption4(mode);
                    break;
                case 5:
                    checked = settings.isCustomModeOption5(mode);
                    break;
                default:
                    break;
            }

            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.layout_ltext_rtext_rcheckbox_checkbox);
            checkBox.setChecked(checked);
            // make disabled
            checkBox.setFocusable(false);
            // With the checkbox taking no clicks, taps reach the list row and go through toggle,
            // which keeps the box and the stored setting in step.
            checkBox.setClickable(false);

            return view;
        }
    };

    /**
     * getView ignores convertView and always returns the item's own cached view, so each row keeps
     * its single checkbox.
     */
    class ModeAdapter extends BaseAdapter {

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
            ModeItem item = items.get(position);
            View view = item.createView();
            // Turned off so the ListView's item click listener, not the row view, handles taps.
            view.setFocusable(false);
            view.setClickable(false);
            return view;
        }
    }

    private void setupHeader() {
        // Label i of custom_block_mode belongs to option i, so the array needs at least six
        // entries even when some rows are hidden.
        String[] i = getResources().getStringArray(R.array.custom_block_mode);
        items = new ArrayList<ModeItem>();
        items.add(new ModeItem(getBaseContext(), i[0], R.string.block, 0));

        items.add(new ModeItem(getBaseContext(), i[1], R.string.allow, 1));

        // Other editions drop options 2 and 4. Example: the default edition lists labels 0, 1, 2,
        // 3, 4, 5; any other edition lists 0, 1, 3, 5.
        if (EditionConfig.isDefaultEdition()) {
            items.add(new ModeItem(getBaseContext(), i[2], R.string.block, 2));
            items.add(new ModeItem(getBaseContext(), i[3], R.string.block, 3));
            items.add(new ModeItem(getBaseContext(), i[4], R.string.block, 4));
        } else {
            items.add(new ModeItem(getBaseContext(), i[3], R.string.block, 3));
        }
        items.add(new ModeItem(getBaseContext(), i[5], R.string.block, 5));

        adapter = new ModeAdapter();
        ListView list = (ListView) findViewById(R.id.phone_block_custom_mode_listview);
        list.setAdapter(adapter);
        list.setSelector(R.drawable.list_corner_shape);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns ModeAdapter.getItem, which is the ModeItem itself.
                ModeItem item = (ModeItem) parent.getItemAtPosition(position);
                item.toggle();
            }
        });

        Intent intent = getIntent();
        // Set here at the end of setup; the list builds its rows only after onCreate returns, so
        // mode is ready before any createView or toggle reads it.
        mode = intent.getIntExtra("type", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.phone_block_custom_mode);
        setContentLayout(R.layout.activity_phone_block_custom_mode_edit);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has applied the content layout, so the list view can be found.
        setupHeader();
    }
}
