/*
 * Shows an image read from the cache directory together with the package name, count and time
 * stored in PreferenceStore. The user can save a JPEG of the displayed panel under external
 * storage. Either button then launches the stored package and finishes. onPause deletes the cached
 * image, so a later visit finds no file and shows no picture.
 */
package jp.velberia.kmsplus.appLock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.io.FileOutputStream;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.PreferenceStore;

/**
 * Invader show activity
 */

public class InvaderActivity extends BaseActivity {

    private String packageName;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_applock_invader);
        setTitleRes(R.string.app_name);
        setBackIconRes(R.drawable.main_icon);
        setBackListener((View.OnClickListener) null);
        super.onCreate(savedInstanceState);
        setupHeader();
    }

    private void setupHeader() {
        // Also read by onPause, which deletes this file.
        imagePath = getCacheDir() + "/invader.jpg";
        ImageView iv = (ImageView) findViewById(R.id.iv_invader);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        Matrix matrix = new Matrix();
        // API 20 and below rotate by -90 degrees, except API 10, which is left unrotated. Newer
        // versions rotate by -90, except the one Build.MODEL matched here, which rotates by +90.
        if (Build.VERSION.SDK_INT <= 20) {
            if (Build.VERSION.SDK_INT != 10) {
                matrix.postRotate(-90);
            }
        } else {
            if (Build.MODEL.equals("Nexus 6")) {
                matrix.postRotate(90);
            } else {
                matrix.postRotate(-90);
            }
        }
        // decodeFile returns null when the file is missing or cannot be decoded; the image view is
        // then cleared.
        if (bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        iv.setImageBitmap(bitmap);

        PreferenceStore settings = PreferenceStore.getInstance(this);
        packageName = settings.getInvaderPkg();
        TextView tv = (TextView) findViewById(R.id.tv_invader_which_app);
        tv.setText(String.format(getString(R.string.applock_invader_which_app), AppUtils.getAppLabel(this, packageName)));

        long count = settings.getInvaderTimes();
        tv = (TextView) findViewById(R.id.tv_invader_pwd_error);
        String[] items = getResources().getStringArray(R.array.pwd_error_count);
        // The stored count is 1-based: a count of 1 selects array entry 0. The count must lie
        // between 1 and the array length.
        tv.setText(String.format(getString(R.string.applock_invader_pwd_error_count), items[(int) count - 1]));

        tv = (TextView) findViewById(R.id.tv_invader_time);
        tv.setText(DateFormat.format("yyyy-MM-dd kk:mm", settings.getInvaderTime()));
    }

    /**
     * Screenshot handler
     */
    private void saveScreenshot() {
        try {
            // mkdir creates only the last directory level, so the external storage root must
            // already exist.
            File path = new File(Environment.getExternalStorageDirectory() + "/kms");
            if (!path.exists()) {
                path.mkdir();
            }

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_invader_wrap);
            rl.setDrawingCacheEnabled(true);
            rl.setDrawingCacheBackgroundColor(Color.WHITE);
            // The drawing cache captures the wrapper layout as shown, with white painted under any
            // transparent areas.
            Bitmap bitmap = rl.getDrawingCache();

            StringBuilder sb = new StringBuilder();
            sb.append(path.getAbsolutePath());
            sb.append("/invader_");
            // The name has minute precision, so two saves within the same minute write to the same
            // file.
            sb.append(DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()));
            sb.append(".jpg");

            FileOutputStream out = new FileOutputStream(sb.toString());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            rl.setDrawingCacheEnabled(false);

            // The media scan lets gallery apps see the new file.
            MediaScannerConnection.scanFile(this, new String[]{sb.toString()}, null, null);

            Toast toast = Toast.makeText(this, String.format(getString(R.string.applock_invader_pic_save), sb.toString()), Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both buttons end by reopening the stored package and closing this screen.
     */
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                saveScreenshot();
                // falls through: saving also returns to the locked app
            case R.id.btn_cancle:
                AppUtils.startKnownApp(this, packageName);
                finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        File file = new File(imagePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
