/*
 * Lets the user pick or type the browser homepage URL. The field starts with the stored homepage,
 * and choosing a radio option overwrites it with a preset URL. OK trims and checks the text, then
 * stores it, shows a confirmation dialog and broadcasts a change action. Cancel closes the screen
 * without storing anything, and the hint shown for empty input is hidden again on the next edit.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import e3.UrlConstants;

import h2.HomepageUtil;
import h2.BaseActivity2;
import h2.AppNavigator;

public class EditHomepageActivity extends BaseActivity2 {
	public TextView homepageHint = null;
	public EditText urlInput = null;
	public EditText nameInput = null;
	public Button cancelButton = null;
	public Button okButton = null;
	public String mode = "Add";
	public RadioGroup homepageSelection = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_safe_browser_edit_homepage);
        setTitleText(getString(R.string.browser_homepage_setting));
		initViews();
	}

	public void initViews() {
		homepageHint = (TextView) findViewById(R.id.idAddHomepageHint);
		urlInput = (EditText) findViewById(R.id.idAddHomepageURL);
		nameInput = (EditText) findViewById(R.id.idAddHomepageName);
		cancelButton = (Button) findViewById(R.id.idAddHomepageCancelButton);
		okButton = (Button) findViewById(R.id.idAddHomepageOkButton);

		// hide the name input
		nameInput.setVisibility(View.GONE);
		// The field is prefilled with the currently stored homepage, so pressing OK without
		// editing saves the same value again.
		urlInput.setText(HomepageUtil.getHomepage(getBaseContext()));

		homepageSelection = (RadioGroup) findViewById(R.id.homepageSelection);
		homepageSelection
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int id = group.getCheckedRadioButtonId();
						Log.d("EditHomepageActivity", "id: " + id);
						if (R.id.homepageStarthome == id) {
							urlInput.setText(UrlConstants.STARTHOME_URL);
						} else if (R.id.homepageYahoo == id) {
							urlInput.setText(UrlConstants.YAHOO_URL);
						} else if (R.id.homepageGoogle == id) {
							urlInput.setText(UrlConstants.GOOGLE_URL);
						} else {
							urlInput.setText(UrlConstants.STARTHOME_URL);
						}
					}
				});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View arg0) {
				// The text is trimmed first, so input made only of spaces counts as empty and
				// shows the hint rather than being stored.
				String url = urlInput.getText().toString().trim();
				if (url.equals("")) {
					homepageHint.setText(getString(R.string.input_url));
					homepageHint.setVisibility(View.VISIBLE);
				} else if (!AppNavigator.isValidUrl(url)) {
					Toast.makeText(getBaseContext(),
							R.string.blacklist_check_url, Toast.LENGTH_SHORT)
							.show();

				} else {
					HomepageUtil.setHomepage(getBaseContext(), url);
					AppNavigator.showMessageDialog(EditHomepageActivity.this,
							getString(R.string.browser_homepage_setting),
							getString(R.string.browser_homepage_set_finish));
					// The broadcast is sent after the new value is stored, so receivers that read
					// the homepage see the update; the screen stays open afterwards.
					sendBroadcast(new Intent(
							"jp.velberia.kmsplus.safeBrowser.changed_homepage")
							);
				}
			}
		});

		urlInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Any edit hides the hint; INVISIBLE rather than GONE keeps its layout space, so
				// the form does not shift.
				homepageHint.setVisibility(View.INVISIBLE);
			}
		});
	}

}
