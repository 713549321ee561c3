package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import app.folders.FoldersDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Folders kept by FoldersDbHelper: stored, removed, reloaded from the database. */
@RunWith(RobolectricTestRunner.class)
public class FoldersDbTest {

    /** The launcher side as FoldersDbHelper sees it: records which callbacks were called. */
    public static final class Callbacks implements InvocationHandler {
        public final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        public final SettingsManager.LauncherCallbacks proxy = (SettingsManager.LauncherCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SettingsManager.LauncherCallbacks.class}, this);

        @Override
        public Object invoke(Object p, Method m, Object[] args) {
            // Object methods are answered here without being recorded. equals is identity,
            // hashCode is a constant 1, and toString is "callbacks".
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 1 : "callbacks";
            }
            // Each call is recorded as [name, args...]. args is null for methods without
            // parameters.
            List<Object> call = new ArrayList<>(Collections.singletonList(m.getName()));
            if (args != null) call.addAll(Arrays.asList(args));
            calls.add(call.toArray());
            return null;
        }

        /** Waits for the named callback and returns its arguments, after the name. */
        public Object[] await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Object[] call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                // Calls with other names are dropped while waiting. Waiting for a later callback
                // therefore discards earlier ones.
                if (call != null && call[0].equals(name)) return Arrays.copyOfRange(call, 1, call.length);
                // A toast reported while waiting fails the test at once, with its text.
                if (call != null && call[0].equals("showToast")) fail("toast " + call[1]);
            }
            throw new AssertionError("no " + name);
        }

        public static Callbacks register() {
            Callbacks callbacks = new Callbacks();
            // This replaces the callbacks on the singleton. An earlier Callbacks stops receiving
            // calls once a new one registers.
            SettingsManager.getInstance(app()).setLauncherCallbacks(callbacks.proxy);
            return callbacks;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with one launcher activity, user or system. */
    public static ComponentName installApp(String pkg, String activity, String label, boolean system) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        // FLAG_SYSTEM decides which long-press menu the folder shows: the 3-item one for system
        // apps, the 4-item one for user apps.
        appInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = activity;
        info.nonLocalizedLabel = label;
        info.exported = true;
        info.applicationInfo = appInfo;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
        ComponentName component = new ComponentName(pkg, activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the activity resolve as a launcher activity.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    public static ComponentName installApp(String pkg, String label, boolean system) {
        // The activity name defaults to the package plus ".Main", e.g. "com.example.apple" →
        // "com.example.apple.Main".
        return installApp(pkg, pkg + ".Main", label, system);
    }

    /** Stores the apps as the folder of a button the way the buttons dialog does, and waits for it. */
    public static void storeFolder(FoldersDbHelper helper, int buttonId, String title, String[] labels, ComponentName... apps)
            throws Exception {
        // Registered before the write, so the setFolderButton call is not missed.
        Callbacks callbacks = Callbacks.register();
        List<String> names = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        for (ComponentName app : apps) {
            // Items are kept as full flattened names, e.g.
            // "com.example.apple/com.example.apple.Main".
            names.add(app.flattenToString());
            intents.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app));
        }
        helper.replaceFolderItems(buttonId, names, Arrays.asList(labels), intents, title);
        assertEquals(Arrays.asList(buttonId, title), Arrays.asList(callbacks.await("setFolderButton")));
    }

    /** Runs reloadFolders off the main thread, as its callers do. */
    public static void reload(FoldersDbHelper helper) throws Exception {
        boolean[] result = new boolean[1];
        // A one-element array lets the lambda hand back its result.
        Thread thread = new Thread(() -> result[0] = helper.reloadFolders(app()));
        thread.start();
        // If reload hangs past 10 s, the result stays false and the assertion fails instead of
        // blocking the test.
        thread.join(10000);
        assertTrue("reloadFolders failed", result[0]);
    }

    /** The folder as a fresh helper reads it, once a write on its own thread has stored size items (10 s at most). */
    public static List<String> awaitStored(int buttonId, int size) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (stored(buttonId).size() < size && System.currentTimeMillis() < end) Thread.sleep(50);
        return stored(buttonId);
    }

    /** The folder as a fresh helper reads it from the database. */
    public static List<String> stored(int buttonId) throws Exception {
        // A new helper reads the database, not the shared helper's memory, and closes it after
        // loading.
        FoldersDbHelper fresh = new FoldersDbHelper(app());
        reload(fresh);
        fresh.closeDatabase();
        return fresh.getFolder(buttonId);
    }

    static List<String> names(ComponentName... components) {
        List<String> names = new ArrayList<>();
        for (ComponentName component : components) names.add(component.flattenToString());
        return names;
    }

    private FoldersDbHelper helper;
    private ComponentName apple;
    private ComponentName banana;
    private ComponentName cherry;

    @Before
    public void setUp() {
        helper = SettingsManager.getInstance(app()).getFoldersDbHelper();
        apple = installApp("com.example.apple", "Apple", false);
        banana = installApp("com.example.banana", "Banana", false);
        cherry = installApp("com.example.cherry", "Cherry", false);
    }

    @Test
    public void storedFolderComesBackInRankOrder() throws Exception {
        // Before any load getFolder returns null. After a load, a button without a folder gives an
        // empty list.
        assertNull("no folder before the first load", helper.getFolder(3));
        storeFolder(helper, 3, "Fruit", new String[] {"Cherry", "Apple", "Banana"}, cherry, apple, banana);
        reload(helper);
        // replaceFolderItems gives every item rank 0, so the labels decide
        assertEquals(names(apple, banana, cherry), helper.getFolder(3));
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), helper.getTitles().get(3));
        // The intents follow the same order as the folder names.
        assertEquals(apple, helper.getIntents().get(3).get(0).getComponent());
        assertTrue(helper.getFolder(2).isEmpty());
    }

    @Test
    public void removeComponentDropsOneApp() throws Exception {
        storeFolder(helper, 3, "Fruit", new String[] {"Cherry", "Apple", "Banana"}, cherry, apple, banana);
        Callbacks callbacks = Callbacks.register();
        helper.removeComponent(3, apple);
        // removeComponent writes in the background, so the test waits before reading the database.
        callbacks.await("onFoldersChanged");
        assertEquals(names(banana, cherry), stored(3));
    }

    @Test
    public void folderSurvivesANewHelper() throws Exception {
        storeFolder(helper, 4, "Fruit", new String[] {"Cherry", "Apple", "Banana"}, cherry, apple, banana);
        helper.closeDatabase();
        assertEquals(names(apple, banana, cherry), stored(4));
    }

    /** updateFromList before any load must not throw, and its list order becomes the rank order. */
    @Test
    public void updateFromListBeforeLoadKeepsListOrder() throws Exception {
        helper.updateFromList(app(), 1, new ArrayList<>(names(cherry, apple, banana)));
        // updateFromList stores on its own thread, hence the wait for all three items.
        assertEquals(names(cherry, apple, banana), awaitStored(1, 3));
    }

    /**
     * An item whose activity is no longer a launcher activity moves to its package's launcher
     * activity; one whose package is gone stays (the folder shows it as not found); an empty
     * button 6 gets the installed default apps.
     */
    @Test
    public void reloadRepairsItemsAndFillsButtonSix() throws Exception {
        ComponentName renamed = installApp("com.example.plum", "com.example.plum.NewMain", "Plum", false);
        ComponentName old = new ComponentName("com.example.plum", "com.example.plum.OldMain");
        ComponentName gone = new ComponentName("com.example.gone", "com.example.gone.Main");
        // Settings is installed as a system app so button 6's defaults can include it.
        installApp("com.android.settings", "com.android.settings.Settings", "Settings", true);
        storeFolder(helper, 2, "Mixed", new String[] {"Old plum", "Gone"}, old, gone);
        reload(helper);
        // Only membership is checked here, not the order after the repair.
        assertEquals(new HashSet<>(names(renamed, gone)), new HashSet<>(helper.getFolder(2)));
        assertEquals(new HashSet<>(names(renamed, gone)), new HashSet<>(stored(2)));
        // the store app is not installed, so it is left out
        assertEquals(Arrays.asList("com.zalrevio/com.zalrevio.MainActivity", "com.android.settings/com.android.settings.Settings"),
                helper.getFolder(6));
    }

    /** Folder sets still kept in preferences move into the database when the folders are loaded. */
    @Test
    public void legacySetsMoveIntoTheDatabase() throws Exception {
        // commit() writes synchronously, so the loading thread sees the key.
        SettingsManager.getPrefs().edit().putStringSet("folderComponentNamesSets5",
                new HashSet<>(names(banana))).commit();
        new InflateFoldersThread().join(10000);
        assertEquals(names(banana), helper.getFolder(5));
        // Once migrated, the set is removed from preferences.
        assertFalse(SettingsManager.getPrefs().contains("folderComponentNamesSets5"));
        assertEquals(names(banana), stored(5));
    }
}
