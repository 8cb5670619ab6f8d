package jp.velberia.kmsplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ikingsoftjp.mguardprooem12.R;

public class OnlineAuthActivity extends BaseActivity {

	private OnlineAuthActivity instance;

	/**
	 * doInBackground does the authorization off the main thread; onPostExecute handles the result
	 * on the main thread.
	 */
	class AuthTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return authenticate(params);
		}

		protected Integer authenticate(Void... params) {
			String authCode = getAuthCode();
			return AuthHelper.authorize(getBaseContext(), authCode);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showAuthResult(result);
			super.onPostExecute(result);
		}

		protected void showAuthResult(Integer result) {
			Log.d("OnlineAuthActivity", "online auth, result:" + result);
			String authCode = "";
			boolean authState = false;
			// 1 means the code was accepted
			if (result == 1) {
				// The code is read again from the field here rather than passed from
				// doInBackground.
				authCode = getAuthCode();
				authState = true;
			}
			// Any result other than 1 saves an empty code with state false, so a failed attempt
			// clears an earlier authorization.
			AuthHelper.saveAuthState(getBaseContext(), authCode, authState);
			switch (result) {
			case 1:
				openMainActivity();
				break;
			case 2:
				showToast("入力いただいたシリアルで登録できるライセンス数を超えています。");
				break;
			case 3:
				showToast("入力いただいたシリアルは存在していません。");
				break;
			case 4:
				showToast("入力いただいたシリアルとセキュリティのバージョンが一致していません。");
				break;
			case 5:
				showToast("入力いただいたシリアルは有効期限が切れています。");
				break;
			case 6:
			// Results 6 and 7 share one message.
			case 7:
				showToast("入力いただいたシリアルは無効化されています。");
				break;
			case 8:
				showToast("シリアル番号を入力してください。");
				break;
			// The default covers network failures and any result not listed above.
			default:
				showToast("認証に失敗しました。ネットワーク接続状態をご確認ください。");
				break;
			}
		}
	}

	private void setupHeader() {
		Button authButton = (Button) findViewById(R.id.online_auth_button);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The code is trimmed, so input that is only whitespace counts as empty and no
				// task starts.
				if (TextUtils.isEmpty(getAuthCode())) {
					showToastRes(R.string.please_input_correct_auth_code);
				} else {
					new AuthTask().execute();
				}
			}
		});
		Button tryButton = (Button) findViewById(R.id.try_button);
		tryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openMainActivity();
			}
		});
		// && binds tighter than ||, so the trial button is disabled for edition 300 or 321 only
		// when the trial period is over.
		if (EditionConfig.isEdition300()
				&& !PreferenceStore.getInstance(getBaseContext()).isWithinTrial()
				|| EditionConfig.isEdition321()
				&& !PreferenceStore.getInstance(getBaseContext()).isWithinTrial()) {
			tryButton.setEnabled(false);
			tryButton.setBackgroundResource(R.drawable.circle_button_background_disabled);
		}
		final Button buyAuthCode = (Button) findViewById(R.id.buy_auth_code_bt);
		buyAuthCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Edition 321 always sends bb=3.7; other editions send their own version name.
				if (EditionConfig.isEdition321()) {
					intent.setData(Uri.parse("https://shop.example/shopping/products/list.php?category_id=6" + "&&" + "bb=3.7"));
				} else {
					intent.setData(Uri.parse("https://shop.example/shopping/products/list.php?category_id=6" + "&&" + "bb="+EditionConfig.VersionInfo.getVersionName()));
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		// Editions 100s, and 200s except 215, show neither the buy button nor the trial button.
		if (EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215()) {
			buyAuthCode.setVisibility(View.GONE);
			tryButton.setVisibility(View.GONE);
		}
	}

	private String getAuthCode(){
		EditText authCodeEdit = (EditText) findViewById(R.id.online_auth_code_edit);
		return authCodeEdit.getText().toString().trim();
	}

	private void openMainActivity() {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), NewMainActivity.class);
		// The auth screen is finished after the start, so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setBackIconRes(R.drawable.main_icon);
		setTitleRes(R.string.app_name);
		setContentLayout(R.layout.activity_online_auth);
		super.onCreate(savedInstanceState);
		setupHeader();
		instance = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decor view can be null before the window is set up, so the keyboard is hidden only
		// when it exists.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		PreferenceStore pref = PreferenceStore.getInstance(getBaseContext());
		// The default edition keeps this screen open even after authorization.
		if (pref.isAuthCodeState() && !EditionConfig.isDefaultEdition()) {
			finish();
		}
	}
}
