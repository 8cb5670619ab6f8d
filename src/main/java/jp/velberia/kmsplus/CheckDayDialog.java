/*
 * Shows a modal dialog that edits the app log display day kept in PreferenceStore. The field is
 * filled with the stored value. Confirming parses and clamps the input, saves it, calls onConfirm,
 * then dismisses. Subclasses override onConfirm to react once the new value is saved.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

public class CheckDayDialog {
    private AlertDialog dialog;
    private View view;
    private Activity activity;

    public CheckDayDialog(Activity activity) {
        this.activity = activity;
        view = activity.getLayoutInflater().inflate(R.layout.layout_edit_month_checkday_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        dialog = builder.create();
        // Taps outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        
        initViews();
    }

    private void initViews() {
        int checkDay = (int) PreferenceStore.getInstance(activity.getBaseContext()).getAppLogShowDay();
        EditText editText = (EditText) view.findViewById(R.id.month_checkday_edit);
        editText.setText(String.valueOf(checkDay));
        // Puts the cursor after the prefilled number.
        editText.setSelection(editText.getText().length());
        // Limits input to two characters, so a typed number never goes above 99 before
        // readDayInput clamps it.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        Button positiveButton = (Button) view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day = readDayInput();
                PreferenceStore.getInstance(activity.getBaseContext()).setAppLogShowDay(day);
                // Runs after the preference write, so an override reads the updated day.
                onConfirm();
                dialog.dismiss();
            }
        });
        Button nagetiveButton = (Button) view.findViewById(R.id.nagetive_button);
        nagetiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * Empty input, unparseable input or zero all give 1, and values over 31 are capped at 31; e.g.
     * "45" becomes 31 and "" becomes 1.
     */
    private int readDayInput() {
        EditText editText = (EditText) view.findViewById(R.id.month_checkday_edit);
        int day = 1;
        String value = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(value)) {
            try {
                day = Integer.valueOf(value);
                if (day > 31) day = 31;
            } catch (NumberFormatException e) {
                day = 1;
            }
        }
        if (day == 0) day = 1;
        return day;
    }
    
    /**
     * Hook with an empty body, called after a confirmed day is saved.
     */
    protected void onConfirm() {
        
    }

    public void show() {
        dialog.show();
    }
}
