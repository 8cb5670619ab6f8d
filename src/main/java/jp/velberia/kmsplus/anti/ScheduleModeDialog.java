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
 * Picks the schedule scan mode (0 weekly, 1 daily, 2 off) and closes.
 */
public class ScheduleModeDialog extends Dialog {

	public ScheduleModeDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.schedule_scan);
		ListView list = new ListView(getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice,
				getContext().getResources().getStringArray(R.array.schedule_scan_mode)));
		list.setItemChecked(PreferenceStore.getInstance(getContext()).getScheduleScanMode(), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PreferenceStore.getInstance(getContext()).setScheduleScanMode(position);
				dismiss();
			}
		});
		setContentView(list);
	}
}
