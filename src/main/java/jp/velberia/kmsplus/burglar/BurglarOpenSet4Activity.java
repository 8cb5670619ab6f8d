/*
 * Final setup step: the screen texts a verification code to the saved safe phone, and the feature
 * is switched on only when the user types that code back. Turning it on starts PhoneSafeService,
 * sets the opened flag, records the current SIM, and enables the alarm and SMS replies. It then
 * opens BurglarMainActivity, or returns RESULT_OK to a "PhoneExamMainActivity" caller. The code is
 * kept in the saved instance state, so a recreated screen keeps the code it already sent instead
 * of sending a new one.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.anti.AntiUtils;

public class BurglarOpenSet4Activity extends BurglarOpenSetBase {

    /**
     * Generated once per screen and restored after recreation; the entered text is compared with
     * it.
     */
    private String verifyCode;

    /**
     * Every stored setting is written before the screen closes. The current SIM becomes the
     * reference that later checks compare against.
     */
    private void openBurglar() {

        // 启动防盗服务
        Intent service = new Intent(getBaseContext(), PhoneSafeService.class);
        startService(service);

        // 将防盗开关改为标记已开启
        BurglarPrefs.setBurglarOpened(getBaseContext(), true);

        // 获取SIM信息
        BurglarSimChecker.updateSimInfo(getBaseContext());

        // 将闪光和声音改为允许
        BurglarPrefs.setAlarmEnabled(getBaseContext(), true);

        // 将SMS回复设置为允许
        BurglarPrefs.setSmsReplyEnabled(getBaseContext(), true);

        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(RESULT_OK, getIntent());
        } else {
            Intent burglar = new Intent();
            burglar.setClass(this, BurglarMainActivity.class);
            startActivity(burglar);
        }
        finish();
    }

    @Override
    public void OnClickEvent(View v) {

        switch (v.getId()) {
        case R.id.open_burglar_button:
            EditText et = (EditText) findViewById(R.id.et_verify_code);
            String code = et.getText().toString().trim();
            // Exact match after trimming, so " 0421 " is accepted for a code of "0421"; any other
            // text only shows an error toast.
            if (code.equals(verifyCode)) {
                openBurglar();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.burgel_verify_code_error), Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(0, getIntent());
            finish();
        } else {
            Intent prev = new Intent(BurglarOpenSet4Activity.this, BurglarOpenSet3Activity.class);
            startActivity(prev);
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }

    }

    @Override
    protected void onProceed() {
        super.onProceed();

        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(0, getIntent());
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_set);
        setContentLayout(R.layout.activity_burglar_open_setting4);
        bindCancelClick();
        super.onCreate(savedInstanceState);

        // 生成随机验证码，发送短信
        if (savedInstanceState != null) {
            verifyCode = savedInstanceState.getString("verify_code");
        }
        // Only a first start reaches this branch; the message text is built by putting the code
        // into the string resource's format.
        if (verifyCode == null) {
            verifyCode = AppUtils.randomDigits(4);
            String safePhone = BurglarPrefs.getSafePhone(getApplicationContext());
            String content = String.format(getString(R.string.burgel_verify_code), verifyCode);
            AntiUtils.sendSms(getApplicationContext(), safePhone, content, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("verify_code", verifyCode);
    }

}
