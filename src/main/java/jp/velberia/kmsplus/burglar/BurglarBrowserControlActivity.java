/*
 * Renders the browser control instructions for the anti-theft feature as HTML in one TextView.
 * buildMessage joins three sections from buildSection, each a heading followed by green text: the
 * access page lines, the masked account e-mail and a link to the help address. showControlCode
 * then parses the markup and makes the link tappable.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import h2.AccountInfo;
import h2.BaseActivity;
import h2.ServerApi;

public class BurglarBrowserControlActivity extends BaseActivity {
	public final String tag = "BrowserControlActivity";
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * The choice picks the body: 0 gives two access page lines, 1 the masked e-mail, and 2 an
	 * anchor whose href and text are both ServerApi.helpUrl. Any other value leaves the body
	 * empty, so only the heading and an empty green span remain.
	 */
	public final String buildSection(String head, int _choice) {
		int choice = _choice;
		String control = "";
		if (choice == 0) {
			control += getString(R.string.anti_theft_burglar_access_page_1) + "<br>";
			control += getString(R.string.anti_theft_burglar_access_page_2) + "<br>";
		} else if (choice == 1) {
			// Mask the account e-mail, keeping the first two characters and the domain
			String userName = AccountInfo.getAccountEmail(getBaseContext());
			// A local part of five letters keeps its first two letters, then three asterisks, then
			// the at sign and the domain.
			control = userName.substring(0, 2)
					+ "***"
					+ userName.substring(userName.indexOf("@"),
							userName.length()) + "<br>";
		} else if(choice == 2){
			control += "<a href='" + ServerApi.helpUrl + "'>"+ServerApi.helpUrl+"</a>";
		}
		return head + ":<br>" + "<font color=\"#32CD32\">" + control + "</font>";
	}
	
	public final String buildMessage() {
		StringBuffer control = new StringBuffer();
		control.append(buildSection(getString(R.string.anti_theft_burglar_info_1),0) + "<br>");
		control.append(buildSection(getString(R.string.anti_theft_burglar_info_2),1) + "<br>");
		control.append(buildSection(getString(R.string.anti_theft_burglar_info_3),2) + "<br>");
		return control.toString();
	}
	
	public final void showControlCode(){
		TextView controlCodeTextView = (TextView)findViewById(R.id.sms_control_code);
		String message = buildMessage();
		// The flag form of fromHtml exists from API 24; older releases use the one-argument form.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			controlCodeTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
		} else {
			controlCodeTextView.setText(Html.fromHtml(message));
		}
		
		// Without LinkMovementMethod the anchor would be styled as a link but would not respond to
		// taps.
		controlCodeTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Log.d(tag, "callback");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_browser_control_code);
		setContentLayout(R.layout.activity_burglar_browser_control);
		super.onCreate(savedInstanceState);

		showControlCode();
	}
}
