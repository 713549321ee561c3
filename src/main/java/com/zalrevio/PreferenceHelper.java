package com.zalrevio;

import android.content.Context;

/**
 * Applies a value picked on a seek bar at once; the one seek bar setting is the button vibration
 * strength, so the value is felt as a vibration of that strength.
 */
public class PreferenceHelper {
    public static void applyValue(Context context, int value) {
        WallpaperUtils.vibrate(context, value);
    }
}
