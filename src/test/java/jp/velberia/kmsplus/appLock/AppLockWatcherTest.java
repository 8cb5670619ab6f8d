package jp.velberia.kmsplus.appLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.File;
import java.io.FileOutputStream;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppLockWatcherTest {
    private static final String LOCKED = "com.example.locked";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppLockTestSupport.resetPreferenceStore();
        AppLockTestSupport.addApp(app, "com.example.home", Intent.CATEGORY_HOME);
        AppLockTestSupport.setPassword(app, "abc123");
        AppLockService.unlockedPkg = "";
    }

    private void bringToFront(String pkg) {
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setTimeStamp(System.currentTimeMillis() - 1000)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    private Intent waitForLockScreen() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && AppLockLayerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            if (intent == null) {
                Thread.sleep(100);
            }
        }
        return null;
    }

    @Test
    public void lockedAppInFrontBringsTheLockScreen() throws Exception {
        new AppLockDbHelper(app).lockPackage(LOCKED);
        bringToFront(LOCKED);
        // PhoneSafeService starts the watcher when a password is stored
        ServiceController<PhoneSafeService> service = Robolectric.buildService(PhoneSafeService.class).create();
        Intent intent = waitForLockScreen();
        service.destroy();

        assertNotNull(intent);
        assertEquals(LOCKED, intent.getStringExtra("pkg"));
    }

    @Test
    public void stopEndsTheWatcherThread() throws Exception {
        AppLockService watcher = new AppLockService(app);
        watcher.start();
        Thread thread = watcher.checkThread;
        watcher.stop();
        thread.join(4000);
        assertFalse(thread.isAlive());
    }

    private ActivityController<AppLockLayerActivity> lockScreen() throws InterruptedException {
        return waitForCamera(Robolectric.buildActivity(AppLockLayerActivity.class,
                new Intent().putExtra("pkg", LOCKED)).setup());
    }

    private ActivityController<AppLockLayerActivity> waitForCamera(ActivityController<AppLockLayerActivity> controller)
            throws InterruptedException {
        // the camera helper is made on a thread of its own in onResume: wait until it is there,
        // so the thread never outlives the test
        java.lang.reflect.Field helper;
        try {
            helper = AppLockLayerActivity.class.getDeclaredField("camera2Helper");
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        helper.setAccessible(true);
        for (int i = 0; i < 100; i++) {
            try {
                if (helper.get(controller.get()) != null) {
                    break;
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            Thread.sleep(50);
        }
        Thread.sleep(50);
        return controller;
    }

    @Test
    public void cameraHelperMadeAfterTheScreenIsShownHidesTheLowerPreview() throws Exception {
        // the window is there before onResume starts the helper's thread
        AppLockLayerActivity activity = waitForCamera(Robolectric.buildActivity(AppLockLayerActivity.class,
                new Intent().putExtra("pkg", LOCKED)).create().start().visible().resume()).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.cameraPreviewLower).getVisibility());
    }

    private void enter(AppLockLayerActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.app_lock_layer_pwd)).setText(password);
        activity.findViewById(R.id.app_lock_layer_ok).performClick();
    }

    @Test
    public void rightPasswordLetsTheAppThrough() throws Exception {
        AppLockLayerActivity activity = lockScreen().get();
        enter(activity, "abc123");
        assertEquals(LOCKED, AppLockService.unlockedPkg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordsAreCountedUntilTheIntruderPhoto() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.setInvaderSwitch(true);
        prefs.setInvaderPwdError(1); // pwd_error_count_corresponding[1] = 2 tries
        prefs.setInvaderPkg("");
        AppLockLayerActivity activity = lockScreen().get();

        enter(activity, "wrong");
        TextView hint = activity.findViewById(R.id.app_lock_layer_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(activity.getString(R.string.app_lock_pwd_error), hint.getText().toString());
        assertEquals("", prefs.getInvaderPkg());
        assertEquals("", AppLockService.unlockedPkg);

        enter(activity, "wrong");
        assertEquals(LOCKED, prefs.getInvaderPkg());
        assertEquals(2, prefs.getInvaderTimes());
        assertFalse(activity.isFinishing());
    }

    /** The photo the lock screen took of an intruder, with the record of the failed tries. */
    private File storeIntruderPhoto() throws Exception {
        File photo = new File(app.getCacheDir(), "invader.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.setInvaderSwitch(true);
        prefs.setInvaderPkg(LOCKED);
        prefs.setInvaderTimes(3);
        return photo;
    }

    @Test
    public void intruderPhotoIsShownOnceAfterTheRightPassword() throws Exception {
        File photo = storeIntruderPhoto();

        enter(lockScreen().get(), "abc123");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InvaderActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<InvaderActivity> controller = Robolectric.buildActivity(InvaderActivity.class, intent).setup();
        InvaderActivity invader = controller.get();
        assertNotNull(((ImageView) invader.findViewById(R.id.iv_invader)).getDrawable());
        assertEquals(invader.getString(R.string.applock_invader_pwd_error_count, "3 times"),
                ((TextView) invader.findViewById(R.id.tv_invader_pwd_error)).getText().toString());
        invader.findViewById(R.id.btn_cancle).performClick();
        assertTrue(invader.isFinishing());
        controller.pause();
        assertFalse(photo.exists());
    }

    @Test
    public void intruderScreenComesBackWithoutThePhotoAfterRotation() throws Exception {
        File photo = storeIntruderPhoto();
        // as on a device, a file that is not there decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityController<InvaderActivity> controller = Robolectric.buildActivity(InvaderActivity.class).setup();

        controller.recreate();
        InvaderActivity invader = controller.get();
        assertFalse(photo.exists());
        assertNull(((BitmapDrawable) ((ImageView) invader.findViewById(R.id.iv_invader)).getDrawable()).getBitmap());
        assertEquals(invader.getString(R.string.applock_invader_pwd_error_count, "3 times"),
                ((TextView) invader.findViewById(R.id.tv_invader_pwd_error)).getText().toString());
    }
}
