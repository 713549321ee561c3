/*
 * Process-wide singleton that holds the application context, lazily opened default preferences, a
 * folders database helper, memory-pressure levels, LiveData channels and a weak reference to the
 * active launcher callbacks. getInstance builds it on the main looper and blocks other threads
 * until the construction is done. The static preference helpers go through getPrefs, which needs
 * an existing instance and, from API 24 on, an unlocked user. postCallback queues work on
 * MainHandler and runs it only if the same launcher is still registered. A static HandlerThread
 * started at class load supplies a shared background looper.
 */
package com.zalrevio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import app.folders.FoldersDbHelper;
import app.weather.WeatherData;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class SettingsManager {

    private static final String TAG = "o";
    /**
     * Started once when the class loads; its looper is shared with every caller of
     * getWorkerLooper.
     */
    private static final HandlerThread workerThread;
    private static final Handler workerHandler;
    static {
        workerThread = new HandlerThread("main-worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Cleared by release, so the next getInstance builds a fresh manager.
     */
    private static SettingsManager instance;
    /**
     * Held weakly so a registered launcher can still be collected; getLauncherCallbacks then
     * returns null.
     */
    private static WeakReference<LauncherCallbacks> launcherCallbacksRef;
    private SharedPreferences prefs;
    private final Context appContext;
    private final MainHandler executor = new MainHandler();
    /**
     * Floor for memoryLevel derived from total RAM; stays 0 on devices with 1700 MB or more.
     */
    private int memoryThreshold = 0;
    private int memoryLevel = 0;
    private final MutableLiveData weatherStatusLiveData = new MutableLiveData();
    private final MutableLiveData locationLiveData = new MutableLiveData();
    private final MutableLiveData readyLiveData = new MutableLiveData();
    private final MutableLiveData addressesLiveData = new MutableLiveData();
    private final MutableLiveData searchStatusLiveData = new MutableLiveData();
    private final MutableLiveData searchingLiveData = new MutableLiveData();
    private FoldersDbHelper foldersDbHelper;

    /**
     * Null until first read by isFullVersion or set by setFullVersion.
     */
    private Boolean fullVersion = null;

    public static Looper getWorkerLooper(){
        return workerThread.getLooper();
    }

    /**
     * Evicts only a cache that already exists; it never creates one.
     */
    public static void flushPendingTasks() {
        ImageCache cache = ImageCache.getExistingInstance();
        if (cache != null) cache.evictAll();
    }

    private static void clearLauncherCallbacksRef(){
        launcherCallbacksRef = null;
    }

    // Devices with little total RAM start at a raised memory pressure level
    private void computeMemoryThreshold(){
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The 5000 MB default applies when no ActivityManager is available, which yields a
        // threshold of 0.
        long totalMb = 5000;
        if(activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            totalMb = memoryInfo.totalMem / 1024 / 1024;
        }

        // Integer division floors the size, for example 1024 MB gives 60, 1536 MB gives 40, and
        // 4096 MB gives 0.
        if (totalMb < 1300) {
            memoryThreshold = 60;
        } else if (totalMb < 1700) {
            memoryThreshold = 40;
        } else {
            memoryThreshold = 0;
        }
    }

    /**
     * Every static pref helper reads the preferences through getPrefs and silently does nothing
     * while they cannot be read: before getInstance has run, or while the device is still locked.
     */
    public static void commitPreferences(){
        if(getPrefs() == null){
            return;
        }
        // commit writes synchronously, unlike the apply calls in the other helpers, which write in
        // the background.
        getPrefs().edit().commit();
    }

    public static void removePref(String key){
        if(getPrefs() == null){
            return;
        }
        getPrefs().edit().remove(key).apply();
    }

    public static void putIntPref(String key, int value){
        if(getPrefs() == null){
            return;
        }
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void putLongPref(String key, long value){
        if(getPrefs() == null){
            return;
        }
        getPrefs().edit().putLong(key, value).apply();
    }
    public static void putStringPref(String key, String value){
        if(getPrefs() == null){
            return;
        }
        getPrefs().edit().putString(key, value).apply();
    }

    public static void putBooleanPref(String key, boolean value){
        if(getPrefs() == null){
            return;
        }
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static SettingsManager peekInstance(){
        return instance;
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                instance = new SettingsManager(context);
            } else {
                try {
                    // The calling thread blocks on get until MainHandler has run the construction;
                    // interruption or a failure inside it is rethrown as a RuntimeException.
                    instance = new MainHandler().submit(() -> getInstanceOnMainThread(context)).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    /**
     * Re-enters getInstance; there the main-looper branch creates the instance, or returns it if
     * it already exists.
     */
    private static SettingsManager getInstanceOnMainThread(Context context) {
        return getInstance(context);
    }

    public static SharedPreferences getPrefs() {
        if(instance == null) return null;
        if(instance.appContext == null) return null;
        // The preferences are cached after the first successful open; while the user is locked
        // nothing is cached, so each later call tries again.
        if(instance.prefs == null) {
            if (Build.VERSION.SDK_INT < 24) {
                instance.prefs = PreferenceManager.getDefaultSharedPreferences(instance.appContext);
            } else {
                // Preferences are only readable once the user has unlocked the device
                UserManager um = instance.appContext.getSystemService(UserManager.class);
                if (um != null && um.isUserUnlocked()) {
                    instance.prefs = PreferenceManager.getDefaultSharedPreferences(instance.appContext);
                } else {
                    // The Throwable is logged only to record the caller's stack; getPrefs then
                    // returns null.
                    Log.e(TAG, "getPrefs: settings was called before user session", new Throwable());
                }
            }
        }
        return instance.prefs;
    }

    private SettingsManager(Context context) {
        // Only the application context is kept, so the singleton never holds an activity.
        this.appContext = context.getApplicationContext();
        this.foldersDbHelper = new FoldersDbHelper(this.appContext);
        ImageCache.getInstance();
        computeMemoryThreshold();
    }

    /**
     * Clears the callbacks reference, drops the database helper, releases any existing image
     * cache, and unsets the singleton.
     */
    public void release(){
        clearLauncherCallbacksRef();
        foldersDbHelper = null;
        ImageCache imageCache = ImageCache.getExistingInstance();
        if(imageCache != null)imageCache.release();
        instance = null;
    }

    public void updateMemoryLevel(int level) {
        // Input 40 maps to 60, 60 or more maps to 80, and anything else maps to 0; the result is
        // then raised to the threshold. For example, with threshold 60, input 10 gives 60, which
        // logs the warning.
        if (level == 40) {
            memoryLevel = 60;
        } else if (level >= 60) {
            memoryLevel = 80;
        } else {
            memoryLevel = 0;
        }
        if (memoryLevel < memoryThreshold) {
            memoryLevel = memoryThreshold;
        }
        if(memoryLevel >= 60) {
            Log.w(TAG, "Low memory! (" + memoryThreshold + ", " + memoryLevel + ")" + WallpaperUtils.buildMemoryReport(appContext));
        }
    }

    public interface CallbackAction {
        void onLauncherReady(LauncherCallbacks launcher);
    }

    /**
     * The launcher is captured when the action is posted; if it has been replaced or collected by
     * the time the runnable runs, the action is dropped.
     */
    public final void postCallback(CallbackAction action) {
        LauncherCallbacks launcher = getLauncherCallbacks();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LauncherCallbacks current = SettingsManager.getLauncherCallbacks();
                if (launcher != current || current == null) return;
                action.onLauncherReady(launcher);
            }
        });
    }

    public static LauncherCallbacks getLauncherCallbacks(){
        if(launcherCallbacksRef != null){
           return launcherCallbacksRef.get();
        }
        return null;
    }
    /**
     * Replaces any earlier registration; only the most recent launcher can receive posted actions.
     */
    public void setLauncherCallbacks(LauncherCallbacks launcherCallbacks){
        launcherCallbacksRef = new WeakReference<>(launcherCallbacks);
    }

    public MutableLiveData getReadyLiveData() {
        return readyLiveData;
    }

    public MutableLiveData getSearchingLiveData() {
        return searchingLiveData;
    }

    public MutableLiveData getLocationLiveData() {
        return locationLiveData;
    }

    public MutableLiveData getSearchStatusLiveData() {
        return searchStatusLiveData;
    }

    public MutableLiveData getAddressesLiveData() {
        return addressesLiveData;
    }

    public int getMemoryThreshold() {
        return memoryThreshold;
    }

    public boolean isFullVersion() {
        // The first read caches whether the live wallpaper is active; setFullVersion can override
        // it later.
        if(fullVersion == null){
            fullVersion = WallpaperUtils.isLiveWallpaperActive(appContext);
        }
        return fullVersion;
    }

    public void setFullVersion(boolean fullVersion) {
        this.fullVersion = fullVersion;
    }

    public MutableLiveData getWeatherStatusLiveData() {
        return weatherStatusLiveData;
    }

    public FoldersDbHelper getFoldersDbHelper() {
        return foldersDbHelper;
    }

    public Context getContext(){
        return appContext;
    }

    /**
     * Operations the active launcher exposes; other code reaches it through getLauncherCallbacks
     * or postCallback.
     */
    public interface LauncherCallbacks {
        void set2dBackground(Bitmap bitmap, int backgroundBitmapPlace);

        void set3dAutoBackground(int backgroundBitmapPlace);

        void set3dBackground(Bitmap frontBitmap, Bitmap backBitmap, int backgroundBitmapPlace);

        void disableFullVersion();

        void showToast(int stringId, boolean isLongDuration);

        void showToast(String message, boolean isLongDuration);

        void startRequestIabInventoryTask();

        void setTheme(int textColor, int backgroundPlace, int buttonsType, int themeSubVariant);

        void gotoLauncherSettings();

        void onFoldersChanged();

        void setButton(int slotIndex, int actionType, String name, Intent intent);

        void setFolderButton(int index, String folderName);

        void serviceTimerTick();

        void updateWeatherNow();

        void setWeatherInfo(WeatherData weatherData);

        void restartLauncher();

        void setButtonsHeight();
    }
}
