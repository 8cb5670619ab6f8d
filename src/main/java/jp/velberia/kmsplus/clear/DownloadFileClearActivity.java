package jp.velberia.kmsplus.clear;

import android.os.Bundle;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * Downloads clean: every non-empty file in the public Downloads folder (FileScanner type 2).
 */
public class DownloadFileClearActivity extends BigFileClearActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.clear_download_file);
		setContentLayout(R.layout.activity_big_file_clear);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int setupHeader() {
		return 2;
	}
}
