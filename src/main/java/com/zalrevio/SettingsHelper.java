package com.zalrevio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Small helpers shared by the popup screens that open over the wallpaper (folder and button
 * popups, buttons adjustment).
 */
public class SettingsHelper {

    /**
     * Loads the shared settings if needed and writes pending changes to disk, so that the screen
     * or app opened next reads the current values.
     */
    public static void refreshSettings(Context context) {
        SettingsManager.getInstance(context);
        if (SettingsManager.getPrefs() != null) {
            SettingsManager.commitPreferences();
        }
    }

    /**
     * Style for popups whose colours are plain black or white: the wallpaper behind is dimmed so
     * the popup stands out from it.
     */
    public static void applyWindowStyle(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.5f);
    }

    /**
     * True while the screen is pinned (lock task mode).
     */
    public static boolean isPinned(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null && activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * A see-through screen that closes on pause leaves without a transition animation.
     */
    public static void onActivityPaused(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }
}
