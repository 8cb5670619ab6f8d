package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.AntiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import jp.velberia.kmsplus.StatusLabel;

@RunWith(RobolectricTestRunner.class)
public class DefenseLogActivityTest {

	private static void log(SQLiteDatabase db, String packageName, int state, String time) {
		ContentValues values = new ContentValues();
		values.put("packagename", packageName);
		values.put("actiontype", 1);
		values.put("appName", packageName);
		values.put("sate", state);
		values.put("actiontime", time);
		db.insert("defenselog", null, values);
	}

	/** Stores a dangerous and a safe install and returns the helper of their closed database. */
	private static ScanDbHelper storeTwoLogs() {
		ScanDbHelper helper = new ScanDbHelper(RuntimeEnvironment.getApplication(), "anti_scan_db", null, 2);
		SQLiteDatabase db = helper.getWritableDatabase();
		log(db, "com.example.one", 3, "2024-01-01 10:00:00");
		log(db, "com.example.two", 2, "2024-01-02 11:00:00");
		db.close();
		return helper;
	}

	@Test
	public void listsTheLogAndDeletesAConfirmedRow() throws Exception {
		ScanDbHelper helper = storeTwoLogs();

		DefenseLogActivity activity = Robolectric.buildActivity(DefenseLogActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.anti_scan_defense_log_listview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 2;
			}
		});
		Map<?, ?> first = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals("com.example.one", first.get("AppName"));
		assertEquals("Installed: 2024-01-01 10:00:00", first.get("InstalledTime"));
		// the package is not installed here
		assertEquals("Uninstalled", ((StatusLabel) first.get("State")).text);

		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.positive_button).performClick();

		assertEquals(1, list.getCount());
		assertEquals("com.example.two", ((Map<?, ?>) list.getItemAtPosition(0)).get("AppName"));
		SQLiteDatabase db = helper.getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "defenselog"));
		db.close();
	}

	@Test
	public void leavingBeforeTheRowsLoadListsThemAllOnReturn() throws Exception {
		storeTwoLogs();
		// Background work waits here until the test runs it.
		final List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				background.add(command);
			}
		});

		ActivityController<DefenseLogActivity> controller =
				Robolectric.buildActivity(DefenseLogActivity.class).create().start().resume();
		controller.pause().resume();
		while (!background.isEmpty()) {
			background.remove(0).run();
		}
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) controller.get().findViewById(R.id.anti_scan_defense_log_listview);
		assertEquals(2, list.getCount());
		assertEquals(View.GONE, controller.get().findViewById(R.id.activity_base_context_loadprogress).getVisibility());
	}
}
