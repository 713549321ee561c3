/*
 * Keeps up to ten launcher folders, indexed by button id 0 to 9, as rows in one SQLite table,
 * mirrored in an in-memory cache of flattened component names. reloadFolders must run first, off
 * the UI thread: it builds a new cache from the table, fixes stale rows as it reads, then sets
 * loaded so getFolder can answer. The editing methods, except migrateLegacySets, do their deletes
 * and inserts on new threads through two shared write helpers that stop writing once the disk is
 * reported full. Outcomes reach the launcher through SettingsManager's callbacks as a
 * folders-changed notice, a toast or a button update.
 */
package app.folders;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrevio.SettingsManager;
import com.zalrevio.WallpaperUtils;
import com.zalrevio.StringIds;
import apps.AppEntry;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FoldersDbHelper {
    private static final String FOLDER_LOG_KEY = "FoldersDbHelper";
    private final FoldersDbOpenHelper dbHelper;
    /**
     * Set once a write hits SQLiteFullException and never cleared here; while true, every insert
     * and delete returns false without touching the database.
     */
    private boolean diskFull;
    private final FolderCache cache;
    /**
     * Static, so reloadFolders runs one at a time across every instance, on top of the instance
     * monitor it already holds.
     */
    private static final Object lock = new Object();
    /**
     * False until the first reloadFolders finishes; getFolder returns null before then.
     */
    private boolean loaded = false;

    private static class FolderCache {
        /**
         * One list per button id, where the list index is the id; reloadFolders swaps in a whole
         * new outer list.
         */
        private ArrayList<ArrayList<String>> folders = new ArrayList<>(10);
    }

    public FoldersDbHelper(Context context) {
        dbHelper = new FoldersDbOpenHelper(context);
        diskFull = false;
        cache = new FolderCache();
    }

    /**
     * Default launch intent for items given none; its URI form is part of the row's primary key.
     */
    private Intent createMainIntent(ComponentName compName) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setComponent(compName);
        return intent;
    }

    /**
     * A raw query lets ORDER BY use Android's COLLATE LOCALIZED for locale-aware text order; only
     * the ? placeholders are bound, and the caller must close the cursor.
     */
    private Cursor queryFolders(String selection, String[] selectionArgs, String orderBy) {
        return dbHelper.getReadableDatabase().rawQuery(
                "SELECT * FROM folders WHERE " + selection + " ORDER BY " + orderBy + " COLLATE LOCALIZED",
                selectionArgs);
    }

    private Cursor queryRows(String[] columns, String selection, String[] selectionArgs) {
        return dbHelper.getReadableDatabase().query("folders", columns, selection, selectionArgs, null, null, null);
    }

    private static class FoldersDbOpenHelper extends SQLiteOpenHelper {
        FoldersDbOpenHelper(Context context) {
            // Schema version 1 with an empty onUpgrade, so raising the version would leave the
            // existing table unchanged.
            super(context, "wallpaper", null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            // The key (buttonId, intent, profileId) lets one component sit in several folders;
            // profileId is never written here, so it stays 0.
            db.execSQL("CREATE TABLE folders (buttonId INTEGER NOT NULL,intent TEXT NOT NULL,profileId INTEGER NOT NULL DEFAULT 0,componentName TEXT NOT NULL,version INTEGER NOT NULL DEFAULT 0,lastUpdated INTEGER NOT NULL DEFAULT -1,lastSeen INTEGER NOT NULL DEFAULT -1,activityLabel TEXT,isInclude INTEGER,icon BLOB,icon_low_res BLOB,iconPackage TEXT,iconResource TEXT,label TEXT,system_state TEXT, itemType INTEGER NOT NULL DEFAULT 0,itemRankingMode INTEGER NOT NULL DEFAULT 0,itemRank INTEGER NOT NULL DEFAULT 0,PRIMARY KEY (buttonId, intent, profileId) );");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * After this, every later write from this instance is skipped.
     */
    private void onDiskFull(SQLiteFullException e) {
        Log.e(FOLDER_LOG_KEY, "Disk full, all write operations will be ignored", e);
        showErrorToast(StringIds.diskFullMessage);
        diskFull = true;
    }

    // Deletes the component from the folder; returns false if the delete failed
    private synchronized boolean deleteComponent(int buttonId, ComponentName cn) {
        // Deletes rows matching the button and flattened component; true means the delete ran,
        // not that a row existed.
        return deleteItems("buttonId = ? AND componentName = ?", new String[]{String.valueOf(buttonId), cn.flattenToString()});
    }

    // Deletes the intent from the folder; returns false if the delete failed
    private synchronized boolean deleteIntent(int buttonId, Intent intent) {
        // Matches the stored URI text, so the intent must give the same toUri(0) string as when it
        // was inserted; true means the delete ran, even if no row matched.
        return deleteItems("buttonId = ? AND intent = ?", new String[]{String.valueOf(buttonId), intent.toUri(0)});
    }

    /**
     * When inIntent is null, className must be a flattened component name, since the default
     * intent is built from it. Example: (3, "pkg/pkg.Main", "Main", null, 2) stores a
     * MAIN/LAUNCHER intent for pkg/pkg.Main at rank 2.
     */
    private synchronized boolean insertItem(int buttonId, String className, String label, Intent inIntent, int itemRank) {
        ContentValues values;
        Intent intent;

        values = new ContentValues();
        values.put("buttonId", buttonId);
        values.put("itemRank", itemRank);
        values.put("activityLabel", label);
        values.put("componentName", className);
        if (inIntent != null)
            intent = inIntent;
        else
            intent = createMainIntent(ComponentName.unflattenFromString(className));
        values.put("intent", intent.toUri(0));
        return insertValues(values);
    }
    /**
     * False when the disk is already full, on SQLiteFullException, which also marks it full, or on
     * any other exception, which is only logged.
     */
    private boolean insertValues(ContentValues values) {
        if (diskFull) {
            return false;
        }
        try {
            // CONFLICT_REPLACE turns an insert with an existing key into an overwrite of that row
            // rather than a failure.
            dbHelper.getWritableDatabase().insertWithOnConflict("folders", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (SQLiteFullException e) {
            onDiskFull(e);
        } catch (Exception e) {
            Log.e(FOLDER_LOG_KEY, "Error: ", e);
        }
        return false;
    }

    /**
     * Same failure rules as insertValues.
     */
    private boolean deleteItems(String selection, String[] selectionArgs) {
        if (diskFull) {
            return false;
        }
        try {
            dbHelper.getWritableDatabase().delete("folders", selection, selectionArgs);
            return true;
        } catch (SQLiteFullException e) {
            onDiskFull(e);
        } catch (Exception e) {
            Log.e(FOLDER_LOG_KEY, "Error: ", e);
        }
        return false;
    }

    private void notifyFoldersChanged() {
        SettingsManager.LauncherCallbacks callbacks = SettingsManager.getLauncherCallbacks();
        if (callbacks != null) {
            callbacks.onFoldersChanged();
        }
    }

    private void showErrorToast(int toastId) {
        SettingsManager.LauncherCallbacks callbacks = SettingsManager.getLauncherCallbacks();
        if (callbacks != null) {
            callbacks.showToast(toastId, true);
        }
    }

    /**
     * Returns the cached list itself, so callers such as deleteItem change the cache by editing
     * it. Null, with a logged stack, for an id of 10 or more, before the first reload, or when the
     * cache is empty or shorter than buttonId + 1. Example: after a reload the cache holds 10
     * lists, so getFolder(9) passes the size check and returns the last one.
     */
    public ArrayList<String> getFolder(int buttonId) {
        if (buttonId >= 10) {
            Log.e(FOLDER_LOG_KEY, "folder: wrong button id: " + buttonId, new Throwable());
            return null;
        }
        if (!loaded) {
            Log.e(FOLDER_LOG_KEY, "folder: not ready yet: " + buttonId, new Throwable());
            return null;
        }
        if (cache.folders.isEmpty()) {
            Log.e(FOLDER_LOG_KEY, "folder: empty: " + buttonId, new Throwable());
            return null;
        }
        if (cache.folders.size() < buttonId + 1) {
            Log.e(FOLDER_LOG_KEY, "folder: wrong size: " + buttonId, new Throwable());
            return null;
        }
        return cache.folders.get(buttonId);
    }

    /**
     * getReadableDatabase and getWritableDatabase reopen it later, so closing after one background
     * job does not stop the next.
     */
    public synchronized void closeDatabase() {
        dbHelper.close();
    }

    /**
     * Rewrites one folder on a new thread from three parallel lists: entry i of each gives one
     * item's component, label and intent, and an entry missing from labels or intents counts as a
     * failed insert. Every item gets rank 0, so reloadFolders orders them by label. The cache is
     * not touched. Full success calls setFolderButton with toastMessage; otherwise the save-error
     * toast shows.
     */
    public void replaceFolderItems(final int buttonId, final List componentNames, final List labels, final List intents, String toastMessage) {
        new Thread(new Runnable() {
            public void run() {
                boolean saved = false;
                Cursor c;
                try {
                    c = queryRows(null, "buttonId = ? ", (new String[] { String.valueOf(buttonId) }));
                    try {
                        // Becomes true only once the query has returned a cursor; a failed query
                        // ends in the outer catch with false.
                        saved = true;
                        int intentColumn = c.getColumnIndex("intent");
                        // Remove the current folder items before writing the new ones
                        while (c.moveToNext()) {
                            try {
                                // Each row is deleted by its own stored URI; a URI that won't
                                // parse is logged and its row stays, without failing the save.
                                Intent intent = Intent.parseUri(c.getString(intentColumn), 0);
                                if (!deleteIntent(buttonId, intent)) {
                                    saved = false;
                                }
                            } catch (URISyntaxException e) {
                                Log.e(FOLDER_LOG_KEY, "Error parse intent URI; try to get from component name ", e);
                            }
                        }
                    } catch (Throwable failure) {
                        // Closes the cursor on a read failure, keeps any close error as suppressed
                        // and rethrows so the outer catch logs it and fails the save.
                        if (c != null) {
                            try {
                                c.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        }
                        throw failure;
                    }
                    c.close();
                } catch (Exception e) {
                    Log.e(FOLDER_LOG_KEY, "Error reading folders DB", e);
                    saved = false;
                }
                // Inserts run whatever the delete phase did.
                for (int index = 0; index < componentNames.size(); index++) {
                    try {
                        if (!insertItem(buttonId, (String) componentNames.get(index), (String) labels.get(index), (Intent) intents.get(index), 0)) {
                            Log.e(FOLDER_LOG_KEY, "Error adding items to DB: " + componentNames.get(index));
                            saved = false;
                        }
                    } catch (Exception e) {
                        Log.e(FOLDER_LOG_KEY, "Error adding items to DB: " + componentNames.get(index), e);
                        saved = false;
                    }
                }
                closeDatabase();
                if (!saved) {
                    showErrorToast(StringIds.folderSaveError);
                } else {
                    SettingsManager.LauncherCallbacks callbacks = SettingsManager.getLauncherCallbacks();
                    if (callbacks != null) {
                        callbacks.setFolderButton(buttonId, toastMessage);
                    }
                }
            }
        }).start();
    }

    /**
     * Replaces one folder with componentNames, whose order becomes itemRank 0, 1, 2 and so on,
     * which reloadFolders sorts by first. The cache takes the same list object at once; the table
     * is rewritten on a new thread that looks each label up in the package manager. A null list or
     * an id outside 0 to 9 is only logged.
     */
    public void updateFromList(Context context, int buttonId, final ArrayList<String> componentNames) {
        if (componentNames != null && buttonId >= 0 && buttonId < 10) {
            // Before the first reloadFolders the cache is empty; that reload reads the rows
            // written below.
            if (cache.folders.size() > buttonId) cache.folders.set(buttonId, componentNames);
            final PackageManager packageManager = context.getPackageManager();
            new Thread(new Runnable() {

                public void run() {

                    boolean saved;

                    Cursor c;

                    try {
                        c = queryRows(null, "buttonId = ? ", (new String[] { String.valueOf(buttonId) }));

                        // A row whose URI will not parse is left out and does not count as a
                        // failed delete.
                        boolean allDeleted = true;
                        try {
                            final int intentColumn = c.getColumnIndex("intent");
                            // Remove the current folder items before writing the new ones
                            while (c.moveToNext()) {
                                try {
                                    Intent intent = Intent.parseUri(c.getString(intentColumn), 0);
                                    if (!deleteIntent(buttonId, intent))
                                        allDeleted = false;
                                } catch (URISyntaxException e) {
                                    Log.e(FOLDER_LOG_KEY, "Error parse intent URI; try to get from component name ", e);
                                }
                            }
                        } catch (Throwable failure) {
                            if (c != null) {
                                try {
                                    c.close();
                                } catch (Throwable closeFailure) {
                                    failure.addSuppressed(closeFailure);
                                }
                            }
                            throw failure;
                        }
                        c.close();
                        saved = allDeleted;
                    } catch (Exception e) {
                        Log.e(FOLDER_LOG_KEY, "Error reading folders DB", e);
                        saved = false;
                    }
                    // Example: ["a/a.X", "b/b.Y"] stores a/a.X at rank 0 and b/b.Y at rank 1.
                    for (int rank = 0; rank < componentNames.size(); rank++) {
                        String componentName = componentNames.get(rank);
                        try {
                            // An uninstalled activity throws NameNotFoundException, so it is
                            // logged, left out of the table and fails the save.
                            PackageItemInfo activityInfo = packageManager.getActivityInfo(ComponentName.unflattenFromString(componentName), 0);

                            String label = activityInfo.loadLabel(packageManager).toString();

                            if (!insertItem(buttonId, componentName, label, null, rank)) {
                                Log.e(FOLDER_LOG_KEY, "Error adding items to DB: " + componentName);
                                saved = false;
                            }
                        } catch (Exception e) {
                            Log.e(FOLDER_LOG_KEY, "Error adding items to DB: " + componentName, e);
                            saved = false;
                        }
                    }
                    closeDatabase();
                    // Success sends no callback; only failures are reported.
                    if (!saved)
                        showErrorToast(StringIds.folderSaveError);
                }
            }).start();
        } else {
            Log.e(FOLDER_LOG_KEY, "updateFromList: error componentNames buttonId " + buttonId);
        }
    }

    /**
     * Rebuilds the cache for button ids 0 to 9, reading each folder by itemRank and then by label,
     * and returns false if any folder's read failed. It also writes: a component with no launcher
     * entry is swapped for a launcher activity of the same package, and an empty folder 6 gets
     * defaults. The new cache replaces the old one in one assignment at the end, so getFolder
     * serves the old lists until then.
     */
    public synchronized boolean reloadFolders(Context context) {
        ArrayList<ArrayList<String>> newCache;
        boolean success;

        WallpaperUtils.assertNonUiThread();

        newCache = new ArrayList<>();
        synchronized (lock) {
            success = true;
            PackageManager packageManager = context.getPackageManager();
            // Scanned in full for each stored row.
            ArrayList<AppEntry> launcherEntries = new ArrayList<>(WallpaperUtils.loadLauncherApps(context));
            for (int buttonId = 0; buttonId < 10; buttonId++) {
                // Holds whatever rows were read before any failure, so each button id still gets a
                // list and the cache always ends with ten.
                ArrayList<String> folder = new ArrayList<>();

                Cursor c;
                try {
                    c = queryFolders("buttonId = ? ", new String[]{String.valueOf(buttonId)}, "itemRank, activityLabel");
                    try {
                        final int columnIndex = c.getColumnIndex("componentName");
                        while (c.moveToNext()) {

                            final String componentName = c.getString(columnIndex);
                            ComponentName compName = ComponentName.unflattenFromString(componentName);

                            // A string that isn't a flattened name is dropped from the cache but
                            // left in the table.
                            if (compName != null) {
                                int size = launcherEntries.size();

                                String folderItem = componentName;
                                boolean found = false;
                                for (int j = 0; j < size; j++) {
                                    if (launcherEntries.get(j).component.equals(compName)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // No launcher entry for this component: replace it with an activity of the same package
                                    String packageName = compName.getPackageName();
                                    if (!packageName.isEmpty()) {
                                        ComponentName replacement = null;
                                        for (int j = 0; j < size; j++) {
                                            AppEntry entry = launcherEntries.get(j);
                                            // Package names compare ignoring case and the first
                                            // launcher entry wins. Example: stored pkg/pkg.Old
                                            // with a launcher entry pkg/pkg.Main becomes
                                            // pkg/pkg.Main.
                                            if (entry.component.getPackageName().equalsIgnoreCase(packageName)) {
                                                replacement = entry.component;
                                                break;
                                            }
                                        }
                                        if (replacement != null) {
                                            String replacementName = replacement.flattenToString();
                                            // Delete, then insert at rank 0: if the insert fails
                                            // the old name stays cached this time but is gone from
                                            // the table next reload. A label lookup that throws
                                            // here ends this folder's read with success false.
                                            if (deleteComponent(buttonId, compName)) {
                                                String label = packageManager.getActivityInfo(replacement, 0).loadLabel(packageManager).toString();
                                                Intent intent = createMainIntent(replacement);
                                                if (insertItem(buttonId, replacementName, label, intent, 0)) {
                                                    Log.w(FOLDER_LOG_KEY, "Found wrong component in folder " + componentName + ", and replaced to " + replacementName);
                                                    folderItem = replacementName;
                                                } else {
                                                    Log.w(FOLDER_LOG_KEY, "Found and deleted wrong component in folder " + componentName);
                                                }
                                            } else {
                                                Log.e(FOLDER_LOG_KEY, "Unable to delete wrong component from folder: " + componentName);
                                            }
                                        }
                                    }
                                }

                                folder.add(folderItem);
                            } else {
                                Log.e(FOLDER_LOG_KEY, "can't extract CN: " + componentName);
                            }
                        }

                        // Default contents for an empty folder of button 6
                        if (buttonId == 6 && folder.isEmpty()) {
                            // A default goes into the cache once the package manager resolves it,
                            // even if its insert fails; an uninstalled one is skipped.
                            for (String cN : new String[] {"com.zalrevio/com.zalrevio.MainActivity", "com.android.vending/com.android.vending.AssetBrowserActivity", "com.android.settings/com.android.settings.Settings"}) {
                                final ComponentName compName = ComponentName.unflattenFromString(cN);
                                if (compName == null) {
                                    Log.e(FOLDER_LOG_KEY, "can't extract CN: " + cN);
                                } else {
                                    try {
                                        PackageItemInfo activityInfo = packageManager.getActivityInfo(compName, 0);
                                        folder.add(cN);
                                        if (!insertItem(buttonId, cN, activityInfo.loadLabel(packageManager).toString(), createMainIntent(compName), 0)) {
                                            Log.e(FOLDER_LOG_KEY, "Error while set Favorites defaults");
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        // not installed, skip it
                                    }
                                }
                            }
                        }
                    } catch (Throwable failure) {
                        // The outer catch marks success false but keeps the partly read folder.
                        if (c != null) {
                            try {
                                c.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        }
                        throw failure;
                    }
                    c.close();
                } catch (Exception e) {
                    Log.e(FOLDER_LOG_KEY, "Error reading folders DB", e);
                    success = false;
                }
                try {
                    // Adding at index buttonId works because ids run 0 to 9 in order, so it always
                    // equals the list's current size.
                    newCache.add(buttonId, folder);
                } catch (Exception e) {
                    Log.e(FOLDER_LOG_KEY, "APPS task error: " + e, e);
                    success = false;
                    notifyFoldersChanged();
                }
            }
        }
        this.cache.folders = newCache;
        loaded = true;
        return success;
    }

    /**
     * Deletes every row of this folder with that component on a new thread, leaving the cache as
     * is. On failure the save-error toast shows and the database stays open; on success listeners
     * hear of the change.
     */
    public void removeComponent(final int buttonId, final ComponentName componentName) {
        new Thread(new Runnable() {

            public void run() {

                // delete the component from DB
                if (!deleteComponent(buttonId, componentName)) {
                    showErrorToast(StringIds.folderSaveError);
                    return;
                }
                closeDatabase();

                notifyFoldersChanged();
            }
        }).start();
    }

    /**
     * The label of every cached folder item, one list per button id, in cache order; an item
     * without a row or label shows its component name.
     */
    public List<List<String>> getTitles() {
        return (List) readItems(false);
    }

    /**
     * The launch intent of every cached folder item, one list per button id, in cache order; an
     * item without a row gets a MAIN/LAUNCHER intent for its component.
     */
    public List<List<Intent>> getIntents() {
        return (List) readItems(true);
    }

    /**
     * For each cached name, queries its row under that button id for the stored label and intent;
     * the first matching row wins. The component name and a MAIN/LAUNCHER intent stay when no row
     * matches, the query fails or the URI won't parse. Runs one query per item on the calling
     * thread. Example: cache [["a/a.X"]] with a row labeled "X" gives titles [["X"]].
     */
    private List<List<Object>> readItems(boolean intents) {
        ArrayList<ArrayList<String>> folders = cache.folders;
        List<List<Object>> result = new ArrayList<>();
        for (int buttonId = 0; buttonId < folders.size(); buttonId++) {
            List<Object> items = new ArrayList<>();
            for (String item : folders.get(buttonId)) {
                String label = item;
                Intent intent = createMainIntent(ComponentName.unflattenFromString(label));
                try (Cursor c = queryRows(new String[] {"activityLabel", "intent"}, "buttonId = ? AND componentName = ?", new String[] {String.valueOf(buttonId), item})) {
                    if (c.moveToFirst()) {
                        if (c.getString(0) != null) label = c.getString(0);
                        intent = Intent.parseUri(c.getString(1), 0);
                    }
                } catch (Exception e) {
                    Log.e(FOLDER_LOG_KEY, "Error reading folders DB", e);
                }
                items.add(intents ? intent : label);
            }
            result.add(items);
        }
        return result;
    }

    /**
     * Takes the item with this launch intent out of the cached folder at once and out of the
     * database on a new thread; listeners are notified only on success.
     */
    public void deleteItem(final int buttonId, final Intent intent) {
        ArrayList<String> folder = getFolder(buttonId);
        // An intent without a component leaves the cache as is but still reaches the database
        // delete.
        if (folder != null && intent.getComponent() != null) {
            for (int i = 0; i < folder.size(); i++) {
                // Matches on the component only and removes the first such item, while the delete
                // below matches the full intent URI.
                if (intent.getComponent().equals(ComponentName.unflattenFromString(folder.get(i)))) {
                    folder.remove(i);
                    break;
                }
            }
        }
        new Thread(new Runnable() {
            public void run() {
                // The cache edit above is not undone on failure.
                if (!deleteIntent(buttonId, intent)) {
                    showErrorToast(StringIds.folderSaveError);
                    return;
                }
                closeDatabase();
                notifyFoldersChanged();
            }
        }).start();
    }

    // Removing an app from an unlocked folder: the same as deleteItem
    public void hideItem(int buttonId, String componentName, String title, Intent intent) {
        // componentName and title are not used.
        deleteItem(buttonId, intent);
    }

    // Moves the folder component sets kept in preferences into the database
    public synchronized void migrateLegacySets(Context context) {
        // The returned list must hold ten entries, one per button id. Each name is inserted at
        // rank 0 with a MAIN/LAUNCHER intent, and one the package manager can't resolve gets a
        // null label. A set's preference is removed only when all of its inserts succeed, so a
        // partial set is tried again next time and repeated rows replace the old ones.
        List<Set<String>> sets = WallpaperUtils.loadFolderComponentNames(context);
        if (sets != null) {
            for (int i = 0; i < 10; i++) {
                Set<String> set = sets.get(i);
                if (set != null) {
                    boolean allInserted = true;
                    for (String flatCN : set) {
                        String label = null;
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            label = packageManager.getActivityInfo(ComponentName.unflattenFromString(flatCN), 0).loadLabel(packageManager).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (!insertItem(i, flatCN, label, null, 0)) {
                            allInserted = false;
                        }
                    }
                    if (allInserted) {
                        // Example: set 3 clears folderComponentNamesSets3.
                        SettingsManager.removePref("folderComponentNamesSets" + i);
                    }
                }
            }
        }
    }
}
