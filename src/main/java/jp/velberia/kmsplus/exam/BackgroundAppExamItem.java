/*
 * Measures background memory use. scanProcesses walks ActivityManager's running processes and sums
 * every process's PSS as a percentage of AntiUtils.getTotalMemory. It keeps the processes whose
 * importance is neither foreground nor service as kill candidates, posting each one to the handler
 * as it goes. startCheck runs that scan and picks SAFE below 50 percent, otherwise OPTIMIZE, and
 * getView renders the candidate count and percent. In OPTIMIZE state a click kills every
 * candidate, records the memory they held, rescans and forces SAFE; the inherited cancelled flag
 * stops both loops early.
 */
package jp.velberia.kmsplus.exam;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppLogAlarm;
import jp.velberia.kmsplus.anti.AntiUtils;

class BackgroundAppExamItem extends ExamItem {

	public BackgroundAppExamItem(Context context) {
		super(context);
		this.titleView.setText(R.string.phone_exam_background_app);
		// Field initializers have already run here, so percent is still 0 and the first detail
		// text shows a count of 0 and 0 percent.
		String detail = AntiUtils.formatString(context,
				R.string.phone_exam_background_app_detail, 0, percent);
		detailView.setText(detail + "%");

	}

	private int percent;
	private List<ActivityManager.RunningAppProcessInfo> runningProcesses = new ArrayList<ActivityManager.RunningAppProcessInfo>();

	private void scanProcesses(Handler handler) {
		percent = 0;
		runningProcesses.clear();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am
				.getRunningAppProcesses();

		long totalPss = 0;
		long totalRam = AntiUtils.getTotalMemory();
		// max is the total process count and progress grows by one per process, skipped ones
		// included, so the bar reaches max when the loop ends uncancelled.
		max = list.size();
		for (ActivityManager.RunningAppProcessInfo process : list) {
			if (cancelled) {
				break;
			}
			progress++;
			android.os.Debug.MemoryInfo[] memInfos = am
					.getProcessMemoryInfo(new int[] { process.pid });
			if (memInfos != null) {
				// PSS is summed before the importance filter, so foreground and service processes
				// count toward percent even though they are not kept as candidates.
				totalPss += memInfos[0].getTotalPss();
			}

			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
					|| process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				continue;
			}
			runningProcesses.add(process);
			Log.d("PerfOptimize", "processName: " + process.processName);

			if (handler != null) {
				Map<String,Object> obj = new HashMap<String, Object>();
				obj.put("item", BackgroundAppExamItem.this);
				obj.put("arg1", process.processName);
				// Each candidate is posted as message 11 whose object is a map holding this item
				// under "item" and the process name under "arg1".
				Message msg = Message.obtain(handler,
						11, obj);
				handler.sendMessage(msg);
			}
		}
		// Worked example: totalPss 1,500,000 against totalRam 3,000,000 gives 50, which startCheck
		// turns into OPTIMIZE; 1,470,000 gives 49 and SAFE.
		percent = (int) (totalPss * 100.0 / totalRam);
	}

	/**
	 * 更新して返す
	 */
	@Override
	public View getView(ViewGroup parent) {

		if (state != INIT) {
			int count = 0;
			if (runningProcesses != null) {
				count = runningProcesses.size();
			}
			String detail = AntiUtils.formatString(context,
					R.string.phone_exam_background_app_detail, count, percent);
			detailView.setText(detail + "%");
			if (OPTIMIZE == state) {
				statusView.setText(R.string.can_optimize);
				detailView.setTextColor(ContextCompat.getColor(context,R.color.danger));
			} else {
				statusView.setText(R.string.normal);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					detailView
							.setTextAppearance(R.style.myTextApprearence_micro_second);
				} else {
					detailView.setTextAppearance(context,
							R.style.myTextApprearence_micro_second);
				}
			}
		}
		return itemView;
	}
	
	@Override
	public void onItemClick() {
		if (OPTIMIZE != state) {
			return;
		}
		if (runningProcesses != null) {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			long spaceSize = 0;
			for (ActivityManager.RunningAppProcessInfo appInfo : runningProcesses) {
				if (cancelled) {
					break;
				}
				try {
					android.os.Debug.MemoryInfo[] memInfos = am
							.getProcessMemoryInfo(new int[] { appInfo.pid });
					if (memInfos != null) {
						spaceSize += memInfos[0].getTotalPss();
					}

					am.killBackgroundProcesses(appInfo.processName);
				} catch (Exception e) {
				}
			}
			// getTotalPss reports kilobytes, so the sum is multiplied by 1024 into bytes; a
			// process whose kill throws is skipped silently, but PSS already added for it stays
			// counted.
			AppLogAlarm.addCleanedSpace(context, 1024 * spaceSize);
		}
		// Rescanning without a handler refreshes runningProcesses and percent for getView without
		// posting progress messages.
		scanProcesses(null);
		state = SAFE;
	}

	@Override
	public void startCheck(Handler handler) {
		scanProcesses(handler);
		state = percent < 50 ? SAFE : OPTIMIZE;
	}

	@Override
	public void onScanProgress(Object... params) {
		// params[0] is cast to String and shown after the scanning label.
		String appName = (String) params[0];
		String detail = context.getString(R.string.scaning);
		detailView.setText(detail + appName);
		super.onScanProgress(params);
	}
}
