/*
 * Walks a directory tree, reporting every entry name to onFileFound and, for each plain file whose
 * extension is "apk" in any letter case, builds an ApkInfo through AntiUtils.getApkInfo and passes
 * it to onApkFound. Subclasses supply both callbacks. The Context from the constructor is used
 * only for the APK analysis.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import jp.velberia.kmsplus.anti.AntiUtils;
import jp.velberia.kmsplus.anti.AntiUtils.ApkInfo;

public abstract class ApkScanner {
	private Context context = null;

	public ApkScanner(Context context) {
		this.context = context;
	}

    public abstract void onFileFound(String filePath);
	public abstract void onApkFound(ApkInfo info);

    // recursive: maximum depth, -1 scans without depth limit
    @SuppressLint("DefaultLocale")
	public void scanDirectory(String path, int recursive, int depth) {
		final File pathFile = new File(path);
		// depth counts the level being listed. For example, with scanDirectory(root, 1, 0), root
		// is listed at depth 1 and its subfolders at depth 2. Their subfolders fail the depth <=
		// recursive test, so only root and its direct children are scanned.
		depth++;
		
		if (pathFile.exists() && pathFile.isDirectory()) {
			final File[] files = pathFile.listFiles();
            if (files == null) {
                return;
            }
			for (File f : files)
			{
                onFileFound(f.getName());
				if(f.isDirectory()){
				    // The recursive call passes the already-incremented depth, so each nested call
				    // adds one more level.
				    if (recursive == -1 
				            || depth <= recursive) {
				        scanDirectory(f.getPath(), recursive, depth);
                        Log.d("ldc",f.getPath());
				    }
                } else {
                	String extension = AntiUtils.getFileExtension(f.getPath());

					if (!TextUtils.isEmpty(extension) && 
                        extension.toLowerCase().equals("apk")) {

						/* Analyze the APK */
						ApkInfo info = AntiUtils.getApkInfo(context, f.getPath());
						onApkFound(info);
					}
                }
			}
		}
	}
}
