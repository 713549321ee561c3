package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: taps the launcher icon (MainActivity) on a phone whose live
 * wallpaper is this app's and whose home app is another, then follows what it leads to. Writes a
 * PNG of each screen shown under target/screens/ and prints where each start led.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void report(String start, String outcome) {
        System.out.println("START " + start + " -> " + outcome);
    }

    @Test
    public void start() throws Exception {
        AppHost.setOurWallpaperActive();
        AppHost.setDefaultHome(false);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        report("MainActivity", "screen shown: offer launcher, " + AppHost.screenshot(main, "main-activity"));
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) report("MainActivity", "started " + AppHost.describe(next));
    }
}
