package com.zalrevio;

import android.app.Application;

import org.robolectric.util.ReflectionHelpers;

/**
 * The test application (robolectric.properties). Android starts each app in a new process, while
 * Robolectric runs every test in one JVM with a new Application each time; this clears the app's
 * singletons, which would otherwise still hold the previous test's Application.
 */
public class FreshProcessApplication extends Application {

    /**
     * Each entry is a class name and the static field set to null in it; a class that cannot be
     * loaded makes onCreate throw, so every test fails loudly instead of keeping stale state.
     */
    private static final String[][] SINGLETONS = {
            {"com.zalrevio.SettingsManager", "instance"},
            {"com.zalrevio.SettingsManager", "launcherCallbacksRef"},
            {"com.zalrevio.WPRendererHolder", "INSTANCE"},
            {"com.zalrevio.WPRendererHolder", "launcherCallbacksWeakReference"},
            {"com.zalrevio.ImageCache", "instance"},
            {"com.zalrevio.IconCache", "instance"},
            {"app.weather.WeatherChecker", "instance"},
            {"app.weather.LicenseValidator", "instance"},
            {"com.zalrevio.launcher.LauncherAppState", "instance"},
            {"com.zalrevio.launcher.compat.UserManagerCompat", "instance"},
            {"com.zalrevio.launcher.graphics.IconNormalizer", "instance"},
    };

    @Override
    public void onCreate() {
        super.onCreate();
        for (String[] singleton : SINGLETONS) {
            try {
                // This runs after super.onCreate and before any test code, so the first
                // getInstance in each test builds its singleton around this Application.
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
