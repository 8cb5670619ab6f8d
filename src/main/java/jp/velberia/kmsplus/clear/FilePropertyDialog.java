/*
 * Shows one FileEntry's size and path in an alert dialog with cancel and open buttons. Open passes
 * the entry to the optional OpenListener and then dismisses the dialog. show must be called to
 * display it.
 */
package jp.velberia.kmsplus.clear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public class FilePropertyDialog {
	private FileEntry entry;
	private Dialog dialog;
	OpenListener listener;
	private TextView messageView;

	public FilePropertyDialog(Activity activity, FileEntry entry) {
		this.entry = entry;
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_file_property, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		dialog = builder.create();
		// A tap outside the dialog does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		TextView titleView = (TextView) layout.findViewById(R.id.title);
		titleView.setText(R.string.file_property_dialog_title);
		messageView = (TextView) layout.findViewById(R.id.file_dialog_text);
		// Formats the string resource with a human-readable size and the path, then renders the
		// result as HTML.
		messageView.setText(Html.fromHtml(activity.getString(
				R.string.file_property_dialog_des,
				Formatter.formatFileSize(activity, entry.size), entry.path)));
		((Button) layout.findViewById(R.id.file_dialog_btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		((Button) layout.findViewById(R.id.file_dialog_btn_open))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so setListener works any time before
						// the tap, and a null listener just closes the dialog.
						if (listener != null) {
							listener.onOpen(FilePropertyDialog.this.entry);
						}
						dialog.dismiss();
					}
				});
	}

	public void show() {
		dialog.show();
	}

	public void setListener(OpenListener listener) {
		this.listener = listener;
	}

	public interface OpenListener {
		void onOpen(FileEntry entry);
	}
}
