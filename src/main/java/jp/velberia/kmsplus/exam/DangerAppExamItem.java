/*
 * Checks installed apps for danger through one of two scanners, AntiScanner or the inner
 * AntiScanManager subclass DangerAppScanTask, picked by AntiUtils.shouldUseAntiScanner at each
 * startCheck. Both report progress through the handler, and the item's state comes only from the
 * chosen scanner's danger count: any nonzero count means DANGER, otherwise SAFE. getView and
 * onScanProgress turn that state into text and colors. A click in DANGER state opens
 * DangerAppActivity and waits for notifyResult before recounting, and cancel stops whichever
 * scanners exist.
 */
package jp.velberia.kmsplus.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.anti.AntiScanManager;
import jp.velberia.kmsplus.anti.AntiScanner;
import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.DangerAppActivity;
import jp.velberia.kmsplus.anti.ScanEntry;

class DangerAppExamItem extends ExamItem {

	public DangerAppExamItem(Activity activity) {
		super(activity.getBaseContext());
		this.activity = activity;
		this.tag = "DangerAppScan";
		titleView.setText(R.string.phone_exam_danger_app_scan);
		String detail = AntiUtils.formatString(context,
				R.string.phone_exam_danger_app_scan_detail, 0);
		detailView.setText(detail);
	}

	private AntiScanner antiScanner;
	private DangerAppScanTask dangerScanTask;
	private Activity activity;

	private void startScan(Handler handler) {
		// The choice is remade on every scan; only one scanner is created per call, and the other
		// field keeps whatever an earlier call left in it.
		if (AntiUtils.shouldUseAntiScanner(activity)) {
			antiScanner = new AntiScanner(activity.getApplicationContext(),
					handler);
			antiScanner.startScan();
		} else {
			dangerScanTask = new DangerAppScanTask(activity);
			dangerScanTask.setHandler(handler);
			dangerScanTask.runFullScan();
		}
	}

	private int getDangerCount() {
		// dangerScanTask takes precedence: if both scanners exist from earlier runs, the task's
		// cache size is reported.
		if (dangerScanTask != null) {
			return dangerScanTask.getCache().size();
		} else if (antiScanner != null) {
			return antiScanner.getDangerCount();
		} else {
			return 0;
		}
	}

	private void updateState() {
		state = getDangerCount() != 0 ? DANGER : SAFE;
	}

	/**
	 * 更新して返す
	 */
	@Override
	public View getView(ViewGroup parent) {
		if (state != INIT) {
			int count = getDangerCount();
			String detail = AntiUtils.formatString(context,
					R.string.phone_exam_danger_app_scan_detail, count);
			detailView.setText(detail);
			if (count == 0) {
				statusView.setText(R.string.safe);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					detailView
							.setTextAppearance(R.style.myTextApprearence_micro_second);
				} else {
					detailView.setTextAppearance(context,
							R.style.myTextApprearence_micro_second);
				}
			} else {
				statusView.setText(R.string.danger);
				detailView.setTextColor(ContextCompat.getColor(context,R.color.danger));
			}
		}
		return itemView;
	}

	@Override
	public void onItemClick() {
		super.onItemClick();
		if (DANGER != state) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, DangerAppActivity.class);
		intent.putExtra("item_tag", tag);
		activity.startActivityForResult(intent, 2);
		// Blocks the calling thread until notifyResult is called on this item, then recomputes
		// state from the scanner's current count.
		waitForResult();
		updateState();
	}

	@Override
	public void startCheck(Handler handler) {
		super.startCheck(handler);
		if (activity == null) {
			return;
		}
		startScan(handler);
		// The state reflects whatever count the chosen scanner reports once startScan returns.
		updateState();
	}

	@Override
	public void onScanProgress(Object... params) {
		updateState();
		String pkg = (String) params[0];
		String detail = context.getString(R.string.scaning);
		detailView.setText(detail + pkg);
		if (DANGER == state) {
			detailView.setTextColor(ContextCompat.getColor(context,R.color.danger));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				detailView
						.setTextAppearance(R.style.myTextApprearence_micro_second);
			} else {
				detailView.setTextAppearance(context,
						R.style.myTextApprearence_micro_second);
			}
		}
		super.onScanProgress(params);
	}

	@Override
	public void showResult() {
		updateState();
		if (DANGER == state) {
			// While danger remains, tapping the row opens DangerAppActivity with request code 0x01
			// and this item's tag; otherwise the listener is removed.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, DangerAppActivity.class);
					intent.putExtra("item_tag", tag);
					activity.startActivityForResult(intent,0x01);
				}
			});
		} else {
			itemView.setOnClickListener(null);
		}
		super.showResult();
	}

	@Override
	protected void cancel() {
		super.cancel();
		if (dangerScanTask != null) {
			dangerScanTask.stop();
		}
		if (antiScanner != null) {
			antiScanner.stop();
		}
	}

	class DangerAppScanTask extends AntiScanManager {
		private Handler handler;

		public DangerAppScanTask(Activity activity) {
			super(activity);
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onPackageScanned(ScanEntry entry, int count,
				int totalCount) {
			// max and progress are updated before the appName check, so entries without a name
			// still advance the bar but post no message.
			DangerAppExamItem.this.max = totalCount;
			DangerAppExamItem.this.progress = count;
			if (entry.appName == null) {
				return;
			}
			if (handler != null) {
				Map<String,Object> obj = new HashMap<String, Object>();
				obj.put("item", DangerAppExamItem.this);
				obj.put("arg1", entry.appName);
				// Message 11 carries a map with this item under "item" and the app name under
				// "arg1", the same shape BackgroundAppExamItem posts.
				Message msg = Message.obtain(handler,
						11, obj);
				handler.sendMessage(msg);
			}
			super.onPackageScanned(entry, count, totalCount);
		}
	}
}
