package jp.velberia.kmsplus.appLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.lang.reflect.Field;

import j2.SecurityQuestionStore;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLockScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppLockTestSupport.resetPreferenceStore();
        AppLockTestSupport.addApp(app, "com.example.home", Intent.CATEGORY_HOME);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Intent nextActivity(String className) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !className.equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(className, intent);
        return intent;
    }

    @Test
    public void appLockTileSetsAPasswordThenOpensTheLockList() throws Exception {
        PreferenceStore.getInstance(app).setUpgradeApplock(true);  // the test's own purchase
        Intent fromHome = jp.velberia.kmsplus.privacy.PrivacyTestSupport.tapHomeTile(app.getString(R.string.app_lock_title));
        assertEquals(AppLockPwdActivity.class.getName(), fromHome.getComponent().getClassName());
        AppLockPwdActivity tile = Robolectric.buildActivity(AppLockPwdActivity.class, fromHome).setup().get();
        assertEquals(View.GONE, tile.findViewById(R.id.app_lock_pwd_pwd).getVisibility());
        tile.findViewById(R.id.app_lock_pwd_go_set).performClick();
        Intent set = nextActivity(CheckAppLockPwdActivity.class.getName());
        assertEquals(2, set.getIntExtra("show_type", 0));

        CheckAppLockPwdActivity setter = Robolectric.buildActivity(CheckAppLockPwdActivity.class, set).setup().get();
        type(setter, R.id.idAppLockPwd, "lock12");
        type(setter, R.id.idAppLockConfirmPwd, "lock12");
        setter.findViewById(R.id.idAppLockSetPwdOkButton).performClick();
        Intent back = nextActivity(AppLockPwdActivity.class.getName());
        String stored = AppLockTestSupport.storedPassword(app);
        AppLockTestSupport.setPassword(app, "lock12");
        assertEquals(AppLockTestSupport.storedPassword(app), stored);

        AppLockPwdActivity pwd = Robolectric.buildActivity(AppLockPwdActivity.class, back).setup().get();
        assertTrue(pwd.findViewById(R.id.app_lock_pwd_ok).isEnabled());
        type(pwd, R.id.app_lock_pwd_pwd, "nope");
        pwd.findViewById(R.id.app_lock_pwd_ok).performClick();
        assertEquals(pwd.getString(R.string.app_lock_pwd_error),
                ((TextView) pwd.findViewById(R.id.app_lock_pwd_hint)).getText().toString());
        type(pwd, R.id.app_lock_pwd_pwd, "lock12");
        pwd.findViewById(R.id.app_lock_pwd_ok).performClick();
        nextActivity(AppLockActivity.class.getName());
    }

    @Test
    public void unpaidAppLockIsGreyedBehindThePurchaseDialog() throws Exception {
        AppLockTestSupport.setPassword(app, "lock12");
        AppLockPwdActivity pwd = Robolectric.buildActivity(AppLockPwdActivity.class).setup().get();
        assertFalse(pwd.findViewById(R.id.app_lock_pwd_ok).isEnabled());
        assertFalse(pwd.findViewById(R.id.app_lock_pwd_pwd).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(PreferenceStore.getInstance(app).getUpgradeApplock(false));
    }

    @Test
    public void lockListLocksAnAppAndStartsTheWatcher() throws Exception {
        AppLockTestSupport.addApp(app, "com.example.mail", Intent.CATEGORY_LAUNCHER);
        AppLockTestSupport.addApp(app, "com.example.bank", Intent.CATEGORY_LAUNCHER);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSafeService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_app_lock", service.getStringExtra("action"));

        Field field = AppLockActivity.class.getDeclaredField("unlockedAppsPage");
        field.setAccessible(true);
        AppLockPage page = (AppLockPage) field.get(activity);
        for (int i = 0; i < 50 && page.adapter.getCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        ListView list = page.listView;
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.bank", ((java.util.Map) row.getTag()).get("package_name"));
        row.findViewById(R.id.layout_app_lock_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new AppLockDbHelper(app).getLockedPackages().contains("com.example.bank"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.app_lock_num, "1", "1"),
                ((TextView) page.getContentView().findViewById(R.id.activity_app_lock_textview)).getText().toString());

        activity.findViewById(R.id.layout_header_setting_layout).performClick();
        nextActivity(SettingActivity.class.getName());
    }

    @Test
    public void settingsFlipTheIntruderSwitchPickTheCountAndChangeThePassword() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.setInvaderSwitch(true);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.cl_applock_setting);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(prefs.isInvaderSwitchOn());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(4);
        assertEquals(4, prefs.getInvaderPwdError());

        ListView pwdList = activity.findViewById(R.id.cl_applock_pwd_setting);
        pwdList.performItemClick(pwdList.getAdapter().getView(0, null, pwdList), 0, 0);
        Intent change = nextActivity(CheckAppLockPwdActivity.class.getName());
        assertEquals(1, change.getIntExtra("show_type", 0));

        AppLockTestSupport.setPassword(app, "old123");
        CheckAppLockPwdActivity changer = Robolectric.buildActivity(CheckAppLockPwdActivity.class, change).setup().get();
        type(changer, R.id.idAppLockPrevPwd, "old123");
        type(changer, R.id.idAppLockPwd, "new456");
        type(changer, R.id.idAppLockConfirmPwd, "new456");
        changer.findViewById(R.id.idAppLockSetPwdOkButton).performClick();
        assertTrue(changer.isFinishing());
        String stored = AppLockTestSupport.storedPassword(app);
        AppLockTestSupport.setPassword(app, "new456");
        assertEquals(AppLockTestSupport.storedPassword(app), stored);
    }

    @Test
    public void changeWithAWrongCurrentPasswordIsRefusedEvenWhenTheNewOneIsTheFakePassword() throws Exception {
        AppLockTestSupport.setPassword(app, "old123");
        jp.velberia.kmsplus.privacy.PrivacySettings privacy = new jp.velberia.kmsplus.privacy.PrivacySettings(app);
        privacy.putBooleanSetting("fake_space_switch", true);
        privacy.putStringSetting("fake_space_password", "decoy1");
        CheckAppLockPwdActivity changer = Robolectric.buildActivity(CheckAppLockPwdActivity.class,
                new Intent().putExtra("show_type", 1)).setup().get();
        type(changer, R.id.idAppLockPrevPwd, "guess");
        type(changer, R.id.idAppLockPwd, "decoy1");
        type(changer, R.id.idAppLockConfirmPwd, "decoy1");
        changer.findViewById(R.id.idAppLockSetPwdOkButton).performClick();
        TextView hint = changer.findViewById(R.id.idAppLockHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(changer.getString(R.string.strPrivacyPwdIncorrect), hint.getText().toString());
        assertFalse(changer.isFinishing());
    }

    @Test
    public void securityQuestionsAreSavedOnlyWithEveryAnswer() throws Exception {
        SecurityQuestionSetActivity activity = Robolectric.buildActivity(SecurityQuestionSetActivity.class).setup().get();
        type(activity, R.id.securityAnswer_1, "dog");
        type(activity, R.id.securityAnswer_2, "");
        type(activity, R.id.securityAnswer_3, "pizza");
        activity.findViewById(R.id.securityQuestion_ok).performClick();
        assertEquals(0, new SecurityQuestionStore(app).getQuestions().size());

        type(activity, R.id.securityAnswer_2, "tokyo");
        activity.findViewById(R.id.securityQuestion_ok).performClick();
        String[] questions = app.getResources().getStringArray(R.array.app_lock_security_question);
        assertEquals(3, new SecurityQuestionStore(app).getQuestions().size());
        assertEquals(questions[1], new SecurityQuestionStore(app).getQuestions().get(1).getQuestion());
        assertEquals("tokyo", new SecurityQuestionStore(app).getQuestions().get(1).getAnswer());
        nextActivity(AppLockActivity.class.getName());
        assertTrue(activity.isFinishing());
    }
}
