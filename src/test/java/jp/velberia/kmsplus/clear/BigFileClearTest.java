package jp.velberia.kmsplus.clear;

import static jp.velberia.kmsplus.clear.ClearTestSupport.makeFile;
import static jp.velberia.kmsplus.clear.ClearTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BigFileClearTest {
	private File root;

	@Before
	public void setUp() {
		ClearTestSupport.mountStorage();
		root = Environment.getExternalStorageDirectory();
	}

	private static BigFileAdapter scan(final BigFileClearActivity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(2).equals(activity.findViewById(R.id.big_file_clear_btn).getTag());
			}
		});
		return activity.adapter;
	}

	@Test
	public void bigFilesAreGroupedByKindAndATickedRowIsDeleted() throws Exception {
		File video = makeFile(new File(root, "Movies"), "trip.mp4", 11 * 1024 * 1024);
		File apk = makeFile(root, "game.apk", 12 * 1024 * 1024);
		File small = makeFile(root, "note.txt", 1024);
		makeFile(new File(root, ".cache"), "hidden.mp4", 20 * 1024 * 1024);

		BigFileClearActivity activity = Robolectric.buildActivity(StorageBigFileClearActivity.class).setup().get();
		BigFileAdapter adapter = scan(activity);
		assertEquals(2, adapter.getTotalCount());
		assertEquals(FileEntry.FileKind.Apk, adapter.getGroup(0));
		assertEquals(FileEntry.FileKind.Video, adapter.getGroup(1));
		assertEquals("2", ((TextView) activity.findViewById(R.id.file_tv_conversation_count)).getText().toString());

		// Ticking one row by hand counts, so the clean button deletes it.
		View row = adapter.getChildView(1, 0, true, null, activity.treeView);
		((CheckBox) row.findViewById(R.id.big_file_check)).performClick();
		activity.findViewById(R.id.big_file_clear_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !video.exists() && Integer.valueOf(6).equals(activity.findViewById(R.id.big_file_clear_btn).getTag());
			}
		});
		assertTrue(apk.exists());
		assertTrue(small.exists());
		assertEquals(1, adapter.getTotalCount());
		assertEquals(1, adapter.getGroupCount());
		assertEquals("1", ((TextView) activity.findViewById(R.id.file_tv_conversation_count)).getText().toString());
	}

	@Test
	public void aTickedFileThatCannotBeDeletedStaysListed() throws Exception {
		File apk = makeFile(root, "game.apk", 12 * 1024 * 1024);
		final BigFileClearActivity activity = Robolectric.buildActivity(StorageBigFileClearActivity.class).setup().get();
		BigFileAdapter adapter = scan(activity);
		((CheckBox) activity.findViewById(R.id.big_file_clear_checkbox)).performClick();
		// The path now holds a non-empty folder, which File.delete refuses even for root.
		assertTrue(apk.delete());
		makeFile(apk, "keep.txt", 1);

		activity.findViewById(R.id.big_file_clear_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(6).equals(activity.findViewById(R.id.big_file_clear_btn).getTag());
			}
		});
		assertTrue(apk.exists());
		assertEquals(1, adapter.getTotalCount());
		assertEquals("1", ((TextView) activity.findViewById(R.id.file_tv_conversation_count)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureIsListedWithItsThumbnail() throws Exception {
		// A real JPEG padded past the big-file size; decoding stops at its end marker.
		final File picture = new File(root, "photo.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.write(new byte[11 * 1024 * 1024]);
		out.close();

		final BigFileClearActivity activity = Robolectric.buildActivity(StorageBigFileClearActivity.class).setup().get();
		BigFileAdapter adapter = scan(activity);
		assertEquals(FileEntry.FileKind.Pic, adapter.getGroup(0));
		adapter.getChildView(0, 0, true, null, activity.treeView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.iconLoader.loadIcon(picture.getPath()) != null;
			}
		});
	}

	@Test
	public void uncheckingOneRowAfterSelectAllKeepsTheOthersChecked() throws Exception {
		makeFile(new File(root, "Movies"), "trip.mp4", 11 * 1024 * 1024);
		makeFile(root, "game.apk", 12 * 1024 * 1024);

		BigFileClearActivity activity = Robolectric.buildActivity(StorageBigFileClearActivity.class).setup().get();
		BigFileAdapter adapter = scan(activity);
		CheckBox selectAll = (CheckBox) activity.findViewById(R.id.big_file_clear_checkbox);
		selectAll.performClick();
		assertTrue(((FileEntry) adapter.getChild(0, 0)).toDelete);
		assertTrue(((FileEntry) adapter.getChild(1, 0)).toDelete);

		View row = adapter.getChildView(1, 0, true, null, activity.treeView);
		((CheckBox) row.findViewById(R.id.big_file_check)).performClick();
		assertFalse(selectAll.isChecked());
		assertFalse(((FileEntry) adapter.getChild(1, 0)).toDelete);
		assertTrue(((FileEntry) adapter.getChild(0, 0)).toDelete);
	}

	@Test
	public void cleanWithNothingTickedDeletesNothing() throws Exception {
		File apk = makeFile(root, "game.apk", 12 * 1024 * 1024);
		BigFileClearActivity activity = Robolectric.buildActivity(StorageBigFileClearActivity.class).setup().get();
		scan(activity);
		activity.findViewById(R.id.big_file_clear_btn).performClick();
		assertEquals(Integer.valueOf(2), activity.findViewById(R.id.big_file_clear_btn).getTag());
		assertTrue(apk.exists());
	}

	@Test
	public void downloadsListsEveryNonEmptyFileOfTheDownloadFolder() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		makeFile(downloads, "readme.txt", 2048);
		makeFile(downloads, "empty.txt", 0);
		makeFile(root, "other.txt", 2048);

		BigFileClearActivity activity = Robolectric.buildActivity(DownloadFileClearActivity.class).setup().get();
		BigFileAdapter adapter = scan(activity);
		assertEquals(1, adapter.getTotalCount());
		assertEquals("readme.txt", ((FileEntry) adapter.getChild(0, 0)).name);
		assertEquals(FileEntry.FileKind.Text, adapter.getGroup(0));
	}

	@Test
	public void tappedFileShowsItsPropertiesAndOpensThroughTheFileProvider() throws Exception {
		makeFile(root, "trip.mp4", 11 * 1024 * 1024);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.parse("content://com.ikingsoftjp.mguardprooem12.provider/external/trip.mp4"), "video/mp4");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);

		BigFileClearActivity activity = Robolectric.buildActivity(StorageBigFileClearActivity.class).setup().get();
		scan(activity);
		activity.treeView.performItemClick(null, 1, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.file_dialog_text)).getText().toString();
		assertTrue(text, text.contains("11") && text.contains("trip.mp4"));
		((Button) dialog.findViewById(R.id.file_dialog_btn_open)).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(view.getData(), started.getData());
		assertEquals("video/mp4", started.getType());
		assertFalse(dialog.isShowing());
	}
}
