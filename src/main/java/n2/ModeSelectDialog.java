package n2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Arrays;

/**
 * Lists the six filter modes with the stored one checked; a tap stores that mode and closes.
 */
public class ModeSelectDialog extends Dialog {
	private static final String[] MODES = { "NightTimeMode", "DayTimeMode", "TwilightMode",
			"TungstenMode", "FluorescentMode", "CandleLightMode" };
	private static final int[] NAMES = { R.string.bluelightcut_mode_night, R.string.bluelightcut_mode_day,
			R.string.bluelightcut_mode_twilight, R.string.bluelightcut_mode_tungsten,
			R.string.bluelightcut_mode_fluorescent, R.string.bluelightcut_mode_candlelight };

	public ModeSelectDialog(final Activity activity) {
		super(activity);
		String[] names = new String[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			names[i] = activity.getString(NAMES[i]);
		}
		ListView listView = new ListView(activity);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_single_choice, names));
		listView.setItemChecked(Math.max(0, Arrays.asList(MODES).indexOf(BlueLightCutPrefs.getMode(activity))), true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BlueLightCutPrefs.setMode(activity, MODES[position]);
				dismiss();
			}
		});
		setContentView(listView);
	}
}
