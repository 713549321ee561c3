package com.zalrevio;

import android.content.Context;
import android.util.Log;

import app.folders.FoldersDbHelper;

/**
 * Loads the folders from the database into FoldersDbHelper's cache, after moving any folder sets
 * still kept in preferences into the database. Starts itself.
 */
class InflateFoldersThread extends Thread {

    InflateFoldersThread() {
        super("InflateFoldersThread");
        start();
    }

    @Override
    public void run() {
        SettingsManager settingsManager = SettingsManager.peekInstance();
        if (settingsManager == null) {
            return;
        }
        FoldersDbHelper foldersDbHelper = settingsManager.getFoldersDbHelper();
        if (foldersDbHelper == null) {
            return;
        }
        Context context = settingsManager.getContext();
        try {
            foldersDbHelper.migrateLegacySets(context);
            if (!foldersDbHelper.reloadFolders(context)) {
                Log.e("InflateFoldersThread", "Some folders were not loaded");
            }
        } catch (Exception e) {
            Log.e("InflateFoldersThread", "Error loading folders", e);
        }
    }
}
