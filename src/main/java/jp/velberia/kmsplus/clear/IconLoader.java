package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import jp.velberia.kmsplus.anti.AntiUtils;

/**
 * Loads the icons of the big-file list in the background: an APK's app icon or a picture's
 * thumbnail. loadIcon returns null until the icon is loaded; the handler then gets message 201
 * (one icon ready) and 202 (queue empty).
 */
public class IconLoader extends BackgroundCache<String, Bitmap> {
	private static final int ICON_SIZE = 96;
	private Context context;

	public IconLoader(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}

	public Bitmap loadIcon(String path) {
		return get(path);
	}

	public void release() {
		stop();
	}

	@Override
	Bitmap loadValue(String path) {
		String ext = FileUtils.extensionOf(path.toLowerCase());
		if (ext.equals("apk")) {
			AntiUtils.ApkInfo info = AntiUtils.getApkInfo(context, path);
			return info == null ? null : toBitmap(info.icon);
		}
		if (FileEntry.imageExts.contains(ext)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= ICON_SIZE && options.outHeight / (sample * 2) >= ICON_SIZE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		}
		return null;
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
