package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import stubs.weather.WeatherServer;

/**
 * The app's start under Robolectric: taps the launcher icon (MainActivity) on a phone whose live
 * wallpaper is this app's and whose home app is another, runs the wallpaper and opens its
 * settings; then presses home on a phone whose home app is this one. Writes a PNG of each screen
 * shown under target/screens/ and prints where each start led.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static ServiceController<WPService> wallpaper;
    private static WallpaperService.Engine wallpaperEngine;

    private static void report(String start, String outcome) {
        System.out.println("START " + start + " -> " + outcome);
    }

    @Test
    public void start() throws Exception {
        // The weather and geocoding servers are the stand-in on this machine.
        WeatherServer weatherServer = WeatherServer.start(0, Paths.get("stubs/weather-server/places.txt"));
        System.setProperty("zalrevio.server", weatherServer.url());
        try {
            startAll();
        } finally {
            System.clearProperty("zalrevio.server");
            weatherServer.stop();
        }
    }

    private static void startAll() throws Exception {
        AppHost.setOurWallpaperActive();
        AppHost.setDefaultHome(false);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        report("MainActivity", "screen shown: offer launcher, " + AppHost.screenshot(main, "main-activity"));
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) report("MainActivity", "started " + AppHost.describe(next));

        startWallpaper();

        // The wallpaper's settings, opened as MainActivity's button does (s101).
        Intent settings = new Intent(AppHost.app(), WPPreferencesActivity.class).putExtra("s101", true);
        Activity preferences = Robolectric.buildActivity(WPPreferencesActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        report("WPPreferencesActivity s101", "screen shown: settings, " + AppHost.screenshot(preferences, "settings"));

        // Later the user sets another wallpaper, which stops this one, and makes this app the home
        // app: home starts it.
        wallpaperEngine.onDestroy();
        wallpaper.destroy();
        AppHost.setDefaultHome(true);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(AppHost.app(), "com.zalrevio.launcher.Launcher");
        Activity launcher = Robolectric.buildActivity(com.zalrevio.launcher.Launcher.class, home).setup().get();
        report("HOME", "screen shown: launcher, holder in "
                + (WPRendererHolder.getInstanceNoCreate().isWpMode() ? "wallpaper" : "launcher") + " mode, "
                + AppHost.screenshot(launcher, "launcher"));
    }

    /** The system starts the live wallpaper: WPService, one engine, its surface, a tap on a button. */
    private static void startWallpaper() throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000; // a device with OpenGL ES 2
        shadowOf((ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ServiceController<WPService> service = Robolectric.buildService(WPService.class).create();
        WallpaperService.Engine engine = service.get().onCreateEngine();
        attach(engine);
        SurfaceHolder surface = engine.getSurfaceHolder();
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 720, 1280);
        WPRendererHolder holder = WPRendererHolder.getInstanceNoCreate();
        WPRenderer renderer = ReflectionHelpers.getField(holder, "wpRenderer");
        // The GL thread's part: Robolectric has no EGL, so the renderer gets its surface calls here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        engine.onVisibilityChanged(true);
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        // The home screen's tap on the middle of button 0.
        holder.calculateButtonsTapArea();
        int x = (int) ((holder.getButtonXMin()[0] + holder.getButtonXMax()[0]) / 2);
        int y = (int) ((holder.getButtonYMin()[0] + holder.getButtonYMax()[0]) / 2);
        engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        report("WPService", "engine drawn at " + holder.getWidth() + "x" + holder.getHeight()
                + (holder.isWpMode() ? " in wallpaper mode" : " not in wallpaper mode") + "; tap on button 0 started "
                + AppHost.describe(shadowOf(AppHost.app()).getNextStartedActivity()));
        wallpaper = service;
        wallpaperEngine = engine;
    }

    /** What the system's engine wrapper gives an engine when it attaches it (not a preview). */
    static void attach(WallpaperService.Engine engine) throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
    }
}
