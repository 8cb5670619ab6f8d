/*
 * Title bar whose back and refresh buttons and title text are looked up among its inflated
 * children. Taps are reported to an OnTitleBarClickListener as 0 for back and 1 for refresh.
 * Handlers are attached only in setOnEventListener, so it must be called after inflation has
 * finished; before that the buttons are still null and get no handler.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

public class TitleBar extends RelativeLayout {
	public abstract static class OnTitleBarClickListener {
		public abstract void onButtonClick(int id);
	}

	ImageButton backButton = null;
	ImageButton refreshButton = null;
	TextView titleView = null;

	OnTitleBarClickListener listener = null;

	public TitleBar(Context context) {
		super(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The handlers call listener without a null check; they are bound only after a non-null
	 * listener has been stored.
	 */
	private void bindClickListeners() {
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onButtonClick(0);
				}
			});
		}
		if (refreshButton != null) {
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onButtonClick(1);
				}
			});
		}
	}
	
	@Override
	protected void onFinishInflate() {
		// Runs once the children from XML are attached; a button missing from the layout stays
		// null and is skipped when handlers are bound.
		backButton = (ImageButton) findViewById(R.id.btnTitleBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		refreshButton = (ImageButton) findViewById(R.id.btnTitleRefresh);
	}
	
	public void setOnEventListener(OnTitleBarClickListener l) {
		if (l != null) {
			this.listener = l;
			bindClickListeners();
		}
	}

	public void setTitleText(String title) {
		// Looks the views up again, so the title can be set whether or not onFinishInflate has
		// run, as long as the children exist.
		backButton = (ImageButton) findViewById(R.id.btnTitleBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(title);
	}
}
