/*
 * Shows a list dialog of ways to add a contact and, on a tap, starts ChooseContactActivity for a
 * result with a "type" extra naming the chosen way. Which list is built depends on the edition
 * reported by EditionConfig, and the click handler renumbers the tapped position so one switch
 * serves every list. The owning activity gets the outcome in its own result callback, matched by
 * the request code given to the constructor.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ikingsoftjp.mguardprooem12.R;

public class AddContactDialog {
	private android.content.Context context = null;

	private Activity activity = null;
	/**
	 * Passed unchanged to startActivityForResult so the owning activity can tell this result apart
	 * from its other requests.
	 */
	private int requestCode = 0;

	public AddContactDialog(Activity activity, int requestCode) {
		this.activity = activity;
		// Base context of the activity, used only as the package context when building the
		// intents.
		this.context = activity.getBaseContext();
		this.requestCode = requestCode;

	}

	/**
	 * The four-item list (contacts, SMS, calls, input) maps positions 0..3 to type extras 0, 2, 3,
	 * 1. The three-item list has no SMS row, so any position above 0 is shifted up by one: 0, 1, 2
	 * map to types 0, 3, 1.
	 */
	public void showAddContactDialog() {

		// Shadows the field of the same name; this local only supplies the item label strings.
		android.content.Context context = this.activity.getBaseContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        String[] data =null;
        if(EditionConfig.isPrimaryEdition()){
            data = new String[]{
                    context.getString(R.string.strPrivacyAddContactByContact),
                    context.getString(R.string.strPrivacyAddContactByCallsRecord),
                    context.getString(R.string.strPrivacyAddContactByInput)};
        }else if(EditionConfig.isDefaultEdition()){
            data = new String[]{
                    context.getString(R.string.strPrivacyAddContactByContact),
                    context.getString(R.string.strPrivacyAddContactBySmsRecord),
                    context.getString(R.string.strPrivacyAddContactByCallsRecord),
                    context.getString(R.string.strPrivacyAddContactByInput)};

        }else {
            data = new String[] {
                    context.getString(R.string.strPrivacyAddContactByContact),
                    context.getString(R.string.strPrivacyAddContactByCallsRecord),
                    context.getString(R.string.strPrivacyAddContactByInput)};
        }

		builder.setItems(data, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				android.content.Intent intent = null;
                if(EditionConfig.isPrimaryEdition() || !EditionConfig.isDefaultEdition()){
                    // Runs exactly when one of the three-item lists was built, so its positions
                    // line up with the four-item case labels; tapping the input row at position 2
                    // becomes 3 and sends type 1.
                    which = which > 0 ? ++which : 0;
                }
				switch (which) {
				case 0:
					intent = new android.content.Intent(AddContactDialog.this.context, ChooseContactActivity.class);
					intent.putExtra("type", 0);
					activity.startActivityForResult(intent, requestCode);
					break;
				case 1:
					intent = new android.content.Intent(AddContactDialog.this.context, ChooseContactActivity.class);
					intent.putExtra("type", 2);
					activity.startActivityForResult(intent, requestCode);
					break;
				case 2:
					intent = new android.content.Intent(AddContactDialog.this.context, ChooseContactActivity.class);
					intent.putExtra("type", 3);
					activity.startActivityForResult(intent, requestCode);
					break;

				case 3:
					intent = new android.content.Intent(AddContactDialog.this.context, ChooseContactActivity.class);
					intent.putExtra("type", 1);
					activity.startActivityForResult(intent, requestCode);
					break;

				// Not reached for the lists built above, whose renumbered positions stay within 0
				// to 3.
				default:
					break;
				}
			}
		});
		builder.create().show();
	}
}
