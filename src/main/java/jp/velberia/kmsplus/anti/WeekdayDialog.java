package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.PreferenceStore;

/**
 * Picks the weekly scan day, stored as Calendar.DAY_OF_WEEK (1 = Sunday), and closes.
 */
public class WeekdayDialog extends Dialog {

	public WeekdayDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice,
				getContext().getResources().getStringArray(R.array.weekday)));
		list.setItemChecked(PreferenceStore.getInstance(getContext()).getScheduleScanDate() - 1, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PreferenceStore.getInstance(getContext()).setScheduleScanDate(position + 1);
				dismiss();
			}
		});
		setContentView(list);
	}
}
