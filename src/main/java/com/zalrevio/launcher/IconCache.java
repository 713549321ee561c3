package com.zalrevio.launcher;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * The launcher's icons by component name; cleared when the icon pack changes.
 */
public class IconCache {

    private final HashMap<String, Drawable> icons = new HashMap<>();

    /**
     * Synchronized so a clear cannot interleave with other synchronized access.
     */
    public synchronized void clear() {
        icons.clear();
    }
}
