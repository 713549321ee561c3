/*
 * Keeps one lazily created instance per process, whose single IconCache is the one LauncherUtils
 * clears to refresh icons.
 */
package com.zalrevio.launcher;

/**
 * Process-wide launcher state.
 */
public class LauncherAppState {

    private static LauncherAppState instance;
    private final IconCache iconCache = new IconCache();

    public static synchronized LauncherAppState getInstance() {
        if (instance == null) {
            instance = new LauncherAppState();
        }
        return instance;
    }

    public IconCache getIconCache() {
        return iconCache;
    }
}
