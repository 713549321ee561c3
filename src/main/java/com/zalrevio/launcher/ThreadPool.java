package com.zalrevio.launcher;

import android.os.Looper;

import com.zalrevio.SettingsManager;

/**
 * The launcher's background thread: the app's shared worker thread.
 */
public class ThreadPool {

    public static Looper getWorkerLooper() {
        // One looper shared with the rest of the app, not a pool of its own.
        return SettingsManager.getWorkerLooper();
    }
}
