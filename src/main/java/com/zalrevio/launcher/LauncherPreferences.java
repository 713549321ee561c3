/*
 * Passes preference reads straight to LauncherUtils, so both return the same default shared
 * preferences.
 */
package com.zalrevio.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's preferences.
 */
public class LauncherPreferences {

    public static SharedPreferences getPrefs(Context context) {
        return LauncherUtils.getPrefs(context);
    }
}
