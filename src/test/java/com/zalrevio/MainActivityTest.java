/*
 * Checks what MainActivity starts on launch, given two conditions set through AppHost: whether the
 * app's wallpaper is active and whether the app is the default home. start builds a fresh activity
 * through its whole startup, and each test then reads the activities or services it started from
 * its Robolectric shadow. The four tests cover those two conditions crossed. The last one also
 * shows that once the settings singleton exists, a second launch opens the settings instead of the
 * launcher.
 */
package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so whatever the activity starts during startup is
     * already recorded when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void wallpaperActiveWithAnotherHomeOffersTheLauncher() throws Exception {
        AppHost.setOurWallpaperActive();
        AppHost.setDefaultHome(false);
        MainActivity activity = start();

        TextView message = activity.findViewById(ViewIds.messageText);
        assertEquals(activity.getString(StringIds.offerLauncherMessage), message.getText().toString());
        Button wallpaperSettings = activity.findViewById(ViewIds.wallpaperSettingsButton);
        assertEquals(activity.getString(StringIds.wallpaperSettingsLabel), wallpaperSettings.getText().toString());

        // The launcher button opens the system's home-app settings.
        activity.findViewById(ViewIds.setLauncherButton).performClick();
        Intent homeSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_HOME_SETTINGS, homeSettings.getAction());

        // The wallpaper settings button goes through the wallpaper service with the s101 extra
        // rather than opening the settings activity itself.
        wallpaperSettings.performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("com.zalrevio.WPService", service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("s101", false));
    }

    @Test
    public void neitherStartsTheLauncherOfferingToBeDefault() {
        AppHost.setDefaultHome(false);
        MainActivity activity = start();

        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zalrevio.launcher.Launcher", launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra("offerToSetMyLauncherAsDefaultIfNeed", false));
        // The activity finishes itself after handing off to the launcher.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultHomeWithWallpaperOpensSettingsThroughTheService() throws Exception {
        AppHost.setOurWallpaperActive();
        AppHost.setDefaultHome(true);
        MainActivity activity = start();

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("com.zalrevio.WPService", service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("s101", false));
    }

    @Test
    public void defaultHomeWithoutWallpaperStartsLauncherThenSettings() {
        AppHost.setDefaultHome(true);
        // The first launch, before any settings state exists, goes to the launcher.
        Intent first = shadowOf(start()).getNextStartedActivity();
        assertEquals("com.zalrevio.launcher.Launcher", first.getComponent().getClassName());

        // Once the app state exists (the launcher made it), the settings open directly.
        SettingsManager.getInstance(AppHost.app());
        Intent second = shadowOf(start()).getNextStartedActivity();
        // Checked first, so that a missing intent fails here and not as a null pointer on the next
        // line.
        assertNotNull(second);
        assertEquals(WPPreferencesActivity.class.getName(), second.getComponent().getClassName());
        assertTrue(second.getBooleanExtra("s101", false));
    }
}
