/*
 * Drives double taps through the home screen and checks the sleep flow that follows. doubleTap
 * starts the Launcher through LauncherTest.startLauncher and sends two down/up pairs at one point.
 * It then drains the main looper and returns the next started activity, which is a
 * SleepTimeoutActivity intent when the gesture is accepted. The tests build that activity to check
 * the keyguard lock or the admin request. They also call SleepDeviceAdminReceiver.onEnabled and
 * onDisabled directly and read the preferences those calls write. tearDown destroys the
 * WPRendererHolder singleton so that each launcher start in a test begins without a renderer from
 * the previous one.
 */
package com.zalrevio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.zalrevio.WPRendererHolder;
import com.zalrevio.launcher.gestures.SleepDeviceAdminReceiver;
import com.zalrevio.launcher.gestures.SleepTimeoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Double tap on the home screen puts the device to sleep through the sleep device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubleTapTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * The sleep receiver's component, compared against the EXTRA_DEVICE_ADMIN of the admin
     * request.
     */
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Period "0" keeps automatic weather checks off while the launcher runs, as in
        // LauncherTest.
        prefs.edit().putString("weatherAutoUpdatePeriodString", "0").commit();
        // The gesture path is only tried when the device reports device-admin support; the third
        // test turns this off to see the gesture ignored.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        admin = new ComponentName(app, SleepDeviceAdminReceiver.class);
    }

    @After
    public void tearDown() {
        // getInstanceNoCreate may return null when no launcher was started, so the holder is not
        // created just to be destroyed.
        WPRendererHolder current = WPRendererHolder.getInstanceNoCreate();
        if (current != null) current.onDestroy();
    }

    /** Two taps on an empty part of the screen, the second one pressed gapMillis after the first. */
    private Intent doubleTap(long gapMillis) {
        Launcher launcher = LauncherTest.startLauncher(LauncherTest.homeIntent());
        long first = SystemClock.uptimeMillis() + 10000; // a device that has been up for a while
        long second = first + gapMillis;
        // All four events hit the same point near the top middle of a 1080 px wide surface, so
        // only the gap between the two downs varies between tests; each up follows its down by 40
        // ms.
        launcher.dispatchTouchEvent(MotionEvent.obtain(first, first, MotionEvent.ACTION_DOWN, 540, 40, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(first, first + 40, MotionEvent.ACTION_UP, 540, 40, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(second, second, MotionEvent.ACTION_DOWN, 540, 40, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(second, second + 40, MotionEvent.ACTION_UP, 540, 40, 0));
        // Runs the work posted by the touch handling, so the sleep activity start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no activity was started, which the tests read as the gesture not being
        // accepted.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void doubleTapLocksTheScreenWhenTheAdminIsActive() {
        // With the admin already active, SleepTimeoutActivity can lock the screen itself instead
        // of asking for the admin.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);

        Intent sleep = doubleTap(200);
        assertEquals(SleepTimeoutActivity.class.getName(), sleep.getComponent().getClassName());
        // setup() runs create, start and resume, where the activity does its locking and then
        // finishes.
        SleepTimeoutActivity activity = Robolectric.buildActivity(SleepTimeoutActivity.class, sleep).setup().get();

        assertTrue(locked());
        assertTrue(activity.isFinishing());
        // Nothing else is started: an active admin needs no ADD_DEVICE_ADMIN request.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void doubleTapAsksForTheAdminWhenItIsNotActiveAndTheGrantTurnsTheGestureOn() {
        // No admin is active here, so the same 200 ms double tap leads to a request for it instead
        // of a lock.
        Intent sleep = doubleTap(200);
        Robolectric.buildActivity(SleepTimeoutActivity.class, sleep).setup();

        assertFalse(locked());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user grants it: the receiver turns double tap to sleep on and reopens the settings.
        new SleepDeviceAdminReceiver().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // The grant follows the request at once, so it falls inside the time window that the last
        // test shows being missed after 60 s.
        assertTrue(prefs.getBoolean("pref_doubleTapToSleep", false));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("refresh_settings_activity", false));

        new SleepDeviceAdminReceiver().onDisabled(app, new Intent());
        // The default of true in these reads means they pass only if false was actually stored by
        // onDisabled.
        assertFalse(prefs.getBoolean("pref_doubleTapToSleep", true));
        assertFalse(prefs.getBoolean("doubleTapToSleepAllowed", true));
    }

    @Test
    public void slowTapsUnsupportedDevicesAndLateGrantsDoNotTurnItOn() {
        // A 400 ms gap is too slow for a double tap, so nothing is started; tearDown then releases
        // the holder before a second launcher starts.
        assertNull(doubleTap(400));
        tearDown();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, false);
        // The same 200 ms gap that locked in the first test starts nothing once device-admin
        // support is reported missing.
        assertNull(doubleTap(200));

        // An admin enabled more than 40 s after the request only marks the admin as allowed.
        prefs.edit().putLong("doubleTapToSleepRequestTime", System.currentTimeMillis() - 60000).commit();
        new SleepDeviceAdminReceiver().onEnabled(app, new Intent());
        assertTrue(prefs.getBoolean("doubleTapToSleepAllowed", false));
        assertFalse(prefs.getBoolean("pref_doubleTapToSleep", false));
        // A late grant does not reopen the settings screen either.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
