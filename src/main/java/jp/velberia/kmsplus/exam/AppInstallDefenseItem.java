/*
 * Exam item for the app install defense setting: a check reads the preference into state 1 when
 * enabled or 3 otherwise, and clicking the item enables the preference and sets state 1.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.PreferenceStore;

class AppInstallDefenseItem extends ExamItem {

	public AppInstallDefenseItem(Context con) {
		super(con);
		
	    titleView.setText(R.string.phone_exam_appInstallDefense);
	    detailView.setVisibility(View.GONE);
	}
	    
	@Override
	public View getView(ViewGroup parent) {
		// State 0 leaves the status text as it is; 1 shows the opened label and every other value
		// the unopened one.
		if (state != 0) {
			if (1 == state)
				statusView.setText(R.string.opened);
			else
				statusView.setText(R.string.unopened);
		}
		return itemView;
	}

	@Override
	public void onItemClick() {
		super.onItemClick();
		// Already enabled, so the preference is not written again.
		if (1 == state)
			return;
		
		PreferenceStore pref = PreferenceStore.getInstance(context);
		pref.setAppInstallDefense(true);
		state = 1;
	}
	
	@Override
	public void startCheck(Handler handler) {
		super.startCheck(handler);
		
		PreferenceStore pref = PreferenceStore.getInstance(context);
		state = pref.isAppInstallDefense() ? 1 : 3;
	}
}
