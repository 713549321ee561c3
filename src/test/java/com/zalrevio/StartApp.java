package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: taps the launcher icon (MainActivity) on a phone whose live
 * wallpaper is this app's and whose home app is another, runs the wallpaper and opens its
 * settings; then presses home on a phone whose home app is this one. Writes a PNG of each screen
 * shown under target/screens/ and prints where each start led.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Static so that start and startWallpaper share it. Holds the engine and service until they
     * are destroyed.
     */
    private static WallpaperServiceTest.Wallpaper wallpaper;

    private static void report(String start, String outcome) {
        System.out.println("START " + start + " -> " + outcome);
    }

    @Test
    public void start() throws Exception {
        // First case: this app's live wallpaper is set, and another app is home.
        AppHost.setOurWallpaperActive();
        AppHost.setDefaultHome(false);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        report("MainActivity", "screen shown: offer launcher, " + AppHost.screenshot(main, "main-activity"));
        // Null when MainActivity started nothing.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) report("MainActivity", "started " + AppHost.describe(next));

        startWallpaper();

        // The wallpaper's settings, opened as MainActivity's button does (s101).
        Intent settings = new Intent(AppHost.app(), WPPreferencesActivity.class).putExtra("s101", true);
        Activity preferences = Robolectric.buildActivity(WPPreferencesActivity.class, settings).setup().get();
        // Runs the posted work so the settings fragment is on screen before the screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        report("WPPreferencesActivity s101", "screen shown: settings, " + AppHost.screenshot(preferences, "settings"));

        // Later the user sets another wallpaper, which stops this one, and makes this app the home
        // app: home starts it.
        wallpaper.engine.onDestroy();
        wallpaper.service.destroy();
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
        wallpaper = WallpaperServiceTest.start();
        WPRendererHolder holder = wallpaper.holder;
        // Each call removes one queued intent, so the loop ends once the queue is empty.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // Only what the tap below starts is reported.
        }
        Intent started = wallpaper.tapButton(0);
        report("WPService", "engine drawn at " + holder.getWidth() + "x" + holder.getHeight()
                + (holder.isWpMode() ? " in wallpaper mode" : " not in wallpaper mode") + "; tap on button 0 started "
                + AppHost.describe(started));
    }
}
