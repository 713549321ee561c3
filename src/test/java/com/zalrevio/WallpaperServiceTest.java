package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.zalrevio.launcher.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    /**
     * The portrait size given both to the engine's surface and to the renderer.
     */
    static final int WIDTH = 720;
    static final int HEIGHT = 1280;

    /** The live wallpaper as the system runs it: the started service and one engine. */
    static final class Wallpaper {
        ServiceController<WPService> service;
        WallpaperService.Engine engine;
        WPRendererHolder holder;
        WPRenderer renderer;

        void startCommand(Intent extras, int startId) {
            // setClass addresses the extras to WPService; the start id rises with each command in
            // a test.
            service.withIntent(extras.setClass(RuntimeEnvironment.getApplication(), WPService.class)).startCommand(0, startId);
        }

        /**
         * The home screen's tap on the middle of a button, passed to the engine as a tap command;
         * returns the next activity started.
         */
        Intent tapButton(int index) {
            // Bounds are recomputed first so they match the surface the engine was given.
            holder.calculateButtonsTapArea();
            // The centre is cast to int because onCommand takes int coordinates.
            int x = (int) ((holder.getButtonXMin()[index] + holder.getButtonXMax()[index]) / 2);
            int y = (int) ((holder.getButtonYMin()[index] + holder.getButtonYMax()[index]) / 2);
            engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
            // Idling runs the work the tap posted before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }

        /** The system ends the engine and then the service. */
        void end() {
            engine.onDestroy();
            service.destroy();
        }
    }

    /**
     * Creates WPService, makes an engine and drives it through surface created and changed,
     * visible, an offset change and a tap, as the wallpaper system and the home screen would.
     */
    static Wallpaper start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Automatic weather checks off, so no test goes to the network.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weatherAutoUpdatePeriodString", "0").commit();
        // A device with OpenGL ES 2.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        Wallpaper w = new Wallpaper();
        w.service = Robolectric.buildService(WPService.class).create();
        w.engine = w.service.get().onCreateEngine();
        // What the system's engine wrapper hands the engine when it attaches it (not a preview).
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // allocateInstance runs no constructor, so every field of the wrapper is zero or null.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(w.engine, "mIWallpaperEngine", wrapper);
        SurfaceHolder surface = w.engine.getSurfaceHolder();
        // Created, surface created, surface changed: the order the system calls them in.
        w.engine.onCreate(surface);
        w.engine.onSurfaceCreated(surface);
        w.engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        // Read after the engine's callbacks, which leave the holder in place.
        w.holder = WPRendererHolder.getInstanceNoCreate();
        // The renderer is a private field of the holder, so it is read by reflection.
        w.renderer = ReflectionHelpers.getField(w.holder, "wpRenderer");
        // The GL thread's part: Robolectric has no EGL, so the renderer gets its surface here.
        w.renderer.onSurfaceCreated(null, null);
        w.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        w.engine.onVisibilityChanged(true);
        // Offset 0.5 with step 0.25 is the middle page of five (0, 0.25, 0.5, 0.75, 1).
        w.engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        w.engine.onCommand(WallpaperManager.COMMAND_TAP, WIDTH / 2, HEIGHT / 2, 0, null, false);
        // Runs what the tap posted before start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return w;
    }

    private Thread.UncaughtExceptionHandler previousHandler;
    private Wallpaper wallpaper;

    @Before
    public void keepCrashHandler() {
        // The holder installs its own crash reporter when it starts, so the handler from before is
        // kept to put back.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void end() {
        // Null when start threw, so there is nothing to end.
        if (wallpaper != null) wallpaper.end();
        // Puts back the handler from before, so later tests do not go through this test's
        // reporter.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void wallpaperStartsWithItsRendererSized() throws Exception {
        wallpaper = start();
        assertTrue(wallpaper.holder.isWpMode());
        assertEquals(WIDTH, wallpaper.holder.getWidth());
        assertEquals(HEIGHT, wallpaper.holder.getHeight());
    }

    /**
     * With another app as home, the all-apps button (5) opens the launcher's app list; after the
     * list the wallpaper keeps its renderer, and its app buttons start their apps.
     */
    @Test
    public void afterTheAllAppsListTheAppButtonsStillWork() throws Exception {
        AppHost.setOurWallpaperActive();
        AppHost.setDefaultHome(false);
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // Only DEFAULT here; the launch intent names its component.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(notes, filter);
        Intent launch = new Intent(Intent.ACTION_MAIN).setComponent(notes);
        // Button 2 gets the notes intent in intent URI form.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("anotherAppIntent2", launch.toUri(Intent.URI_INTENT_SCHEME)).commit();
        wallpaper = start();
        // start() itself taps the middle of the screen, which may start an activity.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // only what the taps below start counts
        }

        Intent list = wallpaper.tapButton(5);
        assertEquals(Launcher.class.getName(), list.getComponent().getClassName());
        Robolectric.buildActivity(Launcher.class, list).setup();
        // Dismissing the dialog the launcher shows ends the app list before the next tap.
        ShadowDialog.getLatestDialog().dismiss();

        // Same object, not just an equal one: the renderer was not replaced while the list was
        // open.
        assertSame(wallpaper.renderer, ReflectionHelpers.getField(wallpaper.holder, "wpRenderer"));
        assertEquals(notes, wallpaper.tapButton(2).getComponent());
    }

    @Test
    public void changedPreferencesReachTheRenderer() throws Exception {
        wallpaper = start();
        SharedPreferences prefs = wallpaper.holder.getSettings();
        // All four changes arrive in one commit, so the listener gets four keys in a row.
        prefs.edit().putString("textColorCode", "3").putString("clockFormat", "4")
                .putBoolean("clockVisible", false).putBoolean("buttonsVisible234", false).commit();
        // Idling runs any work the change posted before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, wallpaper.renderer.getTextColorCode());
        assertFalse(wallpaper.holder.isTimeFormat24h());
        assertFalse(wallpaper.holder.isSecondsVisible());
        // clockVisible has no getter, so it is read by reflection.
        assertFalse((Boolean) ReflectionHelpers.getField(wallpaper.renderer, "clockVisible"));
        assertFalse(wallpaper.holder.isButtonsVisible234());
    }

    /** Editor.clear() calls the listener with a null key; later changes must still arrive. */
    @Test
    public void clearedPreferencesKeepTheHandlerWorking() throws Exception {
        wallpaper = start();
        SharedPreferences prefs = wallpaper.holder.getSettings();
        prefs.edit().clear().commit();
        // Format 2 means 12-hour with seconds.
        prefs.edit().putString("clockFormat", "2").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wallpaper.holder.isTimeFormat24h());
        assertTrue(wallpaper.holder.isSecondsVisible());
    }

    @Test
    public void lineAdjustmentExtrasReachTheRenderer() throws Exception {
        wallpaper = start();
        // s69 and s70 both true start adjusting, which the later line extras need.
        wallpaper.startCommand(new Intent().putExtra("s69", true).putExtra("s70", true), 1);
        wallpaper.startCommand(new Intent().putExtra("s72", true).putExtra("s73", -40), 2);
        // Unboxed to int so the comparison is not between an int and an Integer object.
        assertEquals(-40, (int) ReflectionHelpers.getField(wallpaper.renderer, "buttonsLine1Adjustment"));
    }

    /** Outside adjusting (s69 with s70 false) the extras preview nothing. */
    @Test
    public void lineAdjustmentIsIgnoredWhenNotAdjusting() throws Exception {
        wallpaper = start();
        wallpaper.startCommand(new Intent().putExtra("s69", true).putExtra("s70", true), 1);
        // s69 with s70 false ends adjusting before the s74/s75 extra arrives.
        wallpaper.startCommand(new Intent().putExtra("s69", true).putExtra("s70", false), 2);
        wallpaper.startCommand(new Intent().putExtra("s74", true).putExtra("s75", 60), 3);
        assertEquals(0, (int) ReflectionHelpers.getField(wallpaper.renderer, "buttonsLine2Adjustment"));
    }

    @Test
    public void settingsExtraOpensThePreferences() throws Exception {
        wallpaper = start();
        wallpaper.startCommand(new Intent().putExtra("s101", true), 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WPPreferencesActivity.class.getName(), opened.getComponent().getClassName());
        // The s101 extra is passed on to the preferences activity.
        assertTrue(opened.getBooleanExtra("s101", false));
    }

    /** The holder's crash reporter stores the trace and hands the crash on to the handler before it. */
    @Test
    public void crashIsStoredAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Installed before start so the holder's reporter keeps this one as the handler to hand on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        wallpaper = start();
        IllegalStateException crash = new IllegalStateException("renderer crashed");
        // After start the default handler is the holder's reporter, so this calls that.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
        // debugBuild is false in this build, so the trace is kept for the next start rather than mailed.
        File trace = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stack.trace");
        assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("renderer crashed"));
    }
}
