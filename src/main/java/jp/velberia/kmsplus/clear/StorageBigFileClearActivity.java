package jp.velberia.kmsplus.clear;

import android.os.Bundle;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * Big-file clean: files over 10 MiB on primary storage (FileScanner type 1).
 */
public class StorageBigFileClearActivity extends BigFileClearActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.clear_big_file);
		setContentLayout(R.layout.activity_big_file_clear);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int setupHeader() {
		return 1;
	}
}
