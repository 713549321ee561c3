package com.zalrevio;

import android.content.SharedPreferences;

/**
 * Whether the image cache keeps textures: the "textureCaching_pref" setting, on by default and
 * while the settings cannot be read yet.
 */
public class TextureCachePolicy {

    public static boolean isTextureCachingEnabled() {
        SharedPreferences prefs = SettingsManager.getPrefs();
        return prefs == null || prefs.getBoolean("textureCaching_pref", true);
    }
}
