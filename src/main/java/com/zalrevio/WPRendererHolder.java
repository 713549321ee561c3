/*
 * Keeps one process-wide holder that owns the active OpenGL renderer (plus an optional demo
 * renderer) and routes settings changes, sensor tilt, badge counts, touches and timer ticks to it.
 * getInstance builds it once from the application context, and every call re-decides whether it
 * serves the live wallpaper or the launcher. That mode decides whether launcher actions go
 * straight to the weakly held LauncherCallbacks or out as a broadcast limited to this package and
 * permission. The constructor loads shader and matrix strings, picks a rotation sensor, registers
 * receivers and starts a 100 ms timer whose ticks come back through SettingsManager to
 * serviceTimerTick. onDestroy undoes this and clears the singleton, so the next getInstance builds
 * a new one.
 */
package com.zalrevio;

import app.folders.FoldersDbHelper;

import com.zalrevio.badge.BadgeInfo;

import app.weather.WeatherData;
import app.weather.WeatherChecker;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own rotation sensors and is registered with SettingsManager as its
 * LauncherCallbacks, so theme, button, background, weather and timer events from SettingsManager
 * land in the overrides below and are passed on to wpRenderer.
 */
public class WPRendererHolder implements SensorEventListener, SettingsManager.LauncherCallbacks {
    /**
     * Static and weak: a new registration replaces the previous launcher, and a launcher that has
     * been garbage collected reads back as null, which is why every user goes through
     * getLauncherCallbacks and checks for null.
     */
    static WeakReference<LauncherCallbacks> launcherCallbacksWeakReference;
    public final static long PERIOD_DONT_SHOW_PERMISSION_ACTIVITY_AFTER_START = 5000;
    private static final String TAG = "WPRendererHolder";
    /**
     * Inner lock for the double-checked creation in getInstance.
     */
    private static final Object mLock = new Object();
    /**
     * Sentinel counter written into a folder slot when any app inside that folder has a badge;
     * makeButtonRedIfBadgesInFolders writes it, and writes 0 when nothing matches.
     */
    private static final int DOT_BADGE_COUNT = -999;
    /**
     * Largest value rotationX and rotationY may reach, in the scaled units computed in
     * onSensorChanged; a larger tilt moves the neutral offset instead, so the background never
     * shifts further than this.
     */
    private static final float MAX_ROTATION_AMPLITUDE = 0.06f;
    /**
     * Volatile so that getInstanceNoCreate, which reads without a lock, and the outer check in
     * getInstance see a fully built object.
     */
    private static volatile WPRendererHolder INSTANCE;
    private final Context appContext;
    private BackgroundBitmapLoader backgroundBitmapLoaderThread = null;
    /**
     * Main renderer. Most public methods do nothing, or return a fixed default, while it is null.
     */
    private WPRenderer wpRenderer = null;
    /**
     * Renderer built with isDemo set. It gets timer ticks but no badges, touches or settings
     * changes, and it is dropped whenever getNewRenderer runs again.
     */
    private WPRenderer wpRendererDemo = null;
    /**
     * True while the holder serves the live wallpaper; setActiveWPRendererHolder keeps it current
     * on each getInstance call.
     */
    private boolean wpMode = false;
    private SharedPreferences settings;
    private Timer serviceTimer;
    /**
     * Stays true until one offset has reached a renderer, so only the first onOffsetsChanged call
     * with a renderer also passes the page step.
     */
    private boolean defaultScreenNotSet = true;
    /**
     * One float per space-separated token of the decrypted string, filled in the constructor and
     * handed out unchanged by getMatricesParams.
     */
    private float[] matricesParams;
    private String javaCryptKeys;
    private String sceneFragmentShader;
    private String sceneVertexShader;
    private String textVertexShader;
    private String textFragmentShader;
    /**
     * Set only when both offset and step equal 0.5 before any renderer exists; firstXOffsetStep is
     * set alongside it.
     */
    private float firstXOffset = 0;
    private float firstXOffsetStep = 0;
    private SensorManager sensorManager;
    private boolean rendererVisible = false;
    private boolean movableBackgroundEnabled = true;
    private boolean flaresEnabled = true;
    private Sensor rotationVectorSensor;
    private Sensor gameRotationVectorSensor;
    private Sensor accelerometerSensor;
    private Sensor magneticFieldSensor;
    private Sensor geomagneticRotationSensor;
    private Sensor orientationSensor;
    /**
     * When true, the next rotation reading becomes the neutral position.
     * registerRotationSensorListener sets it again each time sensors are registered, so tilt is
     * measured from the pose at registration.
     */
    private boolean rotationOffsetReset = true;
    /**
     * Neutral position subtracted from raw readings; onSensorChanged drags it along when the tilt
     * passes MAX_ROTATION_AMPLITUDE.
     */
    private float rotationOffsetX = 0;
    private float rotationOffsetY = 0;
    private float rotationX = 0;
    private float rotationY = 0;
    /**
     * Last accelerometer and magnetometer readings. The accelerometer path reads both, while
     * magnetic-field events only refresh the second array.
     */
    private final float[] mAccelerometerReading = new float[3];
    private final float[] mMagnetometerReading = new float[3];
    private PreferenceChangeHandler prefChangeHandler;
    private BroadcastReceiver alarmListenerReceiver;
    private BroadcastReceiver appListenerReceiver;
    private BroadcastReceiver sdCardAvailableReceiver;
    private BroadcastReceiver badgeCountsReceiver;
    /**
     * Construction time in milliseconds; it is also the first value of firstLaunchTimeStamp on a
     * fresh install.
     */
    private long startUpTimestamp;
    /**
     * Makes refreshInventoryInfo start the billing query at most once per holder instance.
     */
    private boolean isInventoryInfoCheckedOnStart = false;
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];
    private final float[] rotationVectorValues = new float[3];
    private WeatherChecker weatherChecker;
    /**
     * Badges received so far. updateWpBadgeInfos and purgeNotificationCounts change it in place,
     * and getWpBadgeInfos hands out this same list.
     */
    private List<BadgeInfo> wpBadgeInfos = new ArrayList<>();

    /**
     * Private, so getInstance is the only way in. The steps run in order, and each early return
     * leaves every later field at its default.
     */
    private WPRendererHolder(Context context, boolean wpMode) {

        Log.i(TAG, "WPRendererHolder: created for " + ((wpMode) ? "WP" : "Launcher"));
        this.appContext = context;
        // On Android the main thread's id equals the process id, so a mismatch means construction
        // is off the main thread; this is only logged.
        if (Process.myTid() != Process.myPid()) {
            Log.e(TAG, "WPRendererHolder: not main thread: " + Process.myPid() + "-" + Process.myTid());
        }
        SettingsManager wpAppState = SettingsManager.getInstance(context);
        // If SettingsManager was not yet created, or getInstance made a different object from the
        // one peekInstance returns, the whole process is killed instead of running on mismatched
        // state.
        if (SettingsManager.peekInstance() == null || !SettingsManager.peekInstance().equals(wpAppState)) {
            Log.e(TAG, "Error: wrong app state, kill app");
            Process.killProcess(Process.myPid());
            return;
        }
        // With readAgain false, each XML's defaults are written only the first time, so values the
        // user has changed are kept.
        PreferenceManager.setDefaultValues(context, PreferenceXmlIds.generalPreferences, false);
        PreferenceManager.setDefaultValues(context, PreferenceXmlIds.clockPreferences, false);
        PreferenceManager.setDefaultValues(context, PreferenceXmlIds.weatherPreferences, false);
        PreferenceManager.setDefaultValues(context, PreferenceXmlIds.buttonsPreferences, false);
        settings = SettingsManager.getPrefs();
        // Without prefs nothing further is set up: no shaders, sensors, receivers or timer for
        // this instance.
        if (settings == null) return;
        startUpTimestamp = System.currentTimeMillis();
        // Written once and never overwritten, so it keeps the very first launch time across
        // restarts.
        if (!settings.contains("firstLaunchTimeStamp")) {
            SettingsManager.putLongPref("firstLaunchTimeStamp", startUpTimestamp);
        }
        // Seeds considerPurchaseTimeStamp from firstLaunchTimeStamp once. The fallback value can
        // only matter if the previous put has not yet shown up in settings.
        if (!settings.contains("considerPurchaseTimeStamp") && settings.contains("firstLaunchTimeStamp")) {
            SettingsManager.putLongPref("considerPurchaseTimeStamp", settings.getLong("firstLaunchTimeStamp", startUpTimestamp));
        }

        Variables variables = Variables.getInstance();
        // The decrypted string is split on single spaces; for example a string of three tokens
        // gives a matricesParams array of length 3.
        String[] split = variables.decryptSingle(context).split(" ");
        matricesParams = new float[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                matricesParams[i] = Float.parseFloat(split[i]);
            } catch (Exception e) {
                // The first token that does not parse ends the constructor here, leaving the
                // shaders, sensors, receivers and timer below unset for this instance.
                return;
            }
        }
        javaCryptKeys = variables.decryptPairB(context);
        sceneFragmentShader = variables.decryptTripleB(context);
        sceneVertexShader = variables.decryptPairC(context);
        textVertexShader = variables.decryptSingleB(context);
        textFragmentShader = variables.decryptSingleC(context);

        // Both flags start from prefs; PreferenceChangeHandler updates them later.
        movableBackgroundEnabled = settings.getBoolean("movableBackground", true);
        flaresEnabled = settings.getBoolean("flares", true);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationVectorSensor = null;
        gameRotationVectorSensor = null;
        accelerometerSensor = null;
        magneticFieldSensor = null;
        // Fallback chain: only the first sensor type the device has is kept, in the order rotation
        // vector, game rotation vector, geomagnetic rotation vector, orientation, then
        // accelerometer with magnetic field. For example, a device without a rotation vector
        // sensor but with a game rotation vector sensor keeps only gameRotationVectorSensor, and
        // registerRotationSensorListener registers just that one.
        if (sensorManager != null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotationVectorSensor == null) {
                Log.i(TAG, "Rotation: rotation vector sensor is null, try to get game rotation vector sensor");
                gameRotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                if (gameRotationVectorSensor == null) {
                    Log.i(TAG, "Rotation: game rotation vector sensor is null, try to get geomagnetic rotation vector sensor");
                    geomagneticRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                    if (geomagneticRotationSensor == null) {
                        Log.i(TAG, "Rotation: geomagnetic rotation sensor is null, try to get orientation sensor");
                        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                        if (orientationSensor == null) {
                            Log.i(TAG, "Rotation:  orientation sensor is null, try to get accelerometer sensor");
                            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            // Last step fetches two sensors; only a missing accelerometer turns
                            // movable background off, and a missing magnetic sensor is not
                            // checked.
                            magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                            if (accelerometerSensor == null) {
                                Log.e(TAG, "Rotation: unable to get sensors");
                                movableBackgroundEnabled = false;
                            }
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "onCreate: sensor manager is null");
        }

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // only this one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
        // Receivers and the timer start before this holder is handed to SettingsManager as its
        // callbacks, so the first timer ticks may reach SettingsManager before it has callbacks
        // set.
        registerListeners();
        startTimer();
        wpAppState.setLauncherCallbacks(this);
    }

    /**
     * Ends the billing connection only when the client reports it is ready; any exception while
     * ending is logged and dropped, so callers never see it.
     */
    private void cleanUpBillingClient(BillingClient billingClient) {
        try {
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error ending b connection.", ex);
        }
    }

    /**
     * Synchronized at the method level and again on mLock, so creation happens once. The
     * application context is stored so no Activity is kept alive. Every call, including ones that
     * find an existing instance, reapplies isWallpaper through setActiveWPRendererHolder.
     */
    public static synchronized WPRendererHolder getInstance(Context context, boolean isWallpaper) {

        if (INSTANCE == null) {
            synchronized (mLock) {
                if (INSTANCE == null) {
                    INSTANCE = new WPRendererHolder(context.getApplicationContext(), isWallpaper);
                }
            }
        }
        WPRendererHolder wpRendererHolder = INSTANCE;
        wpRendererHolder.setActiveWPRendererHolder(isWallpaper);
        return wpRendererHolder;
    }

    /**
     * Returns null before the first getInstance and again after onDestroy; callers must check.
     */
    public static WPRendererHolder getInstanceNoCreate() {
        return INSTANCE;
    }

    /**
     * Only slots 0 to 4 are checked for folders, and only buttons of type 3 count as folder
     * buttons. A slot turns red (DOT_BADGE_COUNT is used as the badge value) when any stored
     * badge matches an app in its folder.
     */
    private void makeButtonRedIfBadgesInFolders() {
        // Needs a renderer, SettingsManager and its folder database; any of them missing ends the
        // method with no counters changed.
        if (wpRenderer == null) return;
        SettingsManager wpAppState = SettingsManager.peekInstance();
        if (wpAppState == null) return;
        FoldersDbHelper foldersDbHelper = wpAppState.getFoldersDbHelper();
        if (foldersDbHelper == null) return;

        for (int i = 0; i < 5; i++) {
            if (wpRenderer.getButtonAction(i) != 3) {
                continue;
            }
            ArrayList<String> folder = foldersDbHelper.getFolder(i);
            // A null folder ends the whole method, so later slots keep their previous counters.
            if (folder == null) {
                return;
            }
            // An empty folder is skipped and its counter left as it was.
            if (folder.isEmpty()) {
                continue;
            }
            boolean foundApp = false;
            for (BadgeInfo badgeInfo : wpBadgeInfos) {
                if (foundApp) {
                    break;
                }
                for (String componentName : folder) {
                    if (foundApp) {
                        break;
                    }
                    // Folder entries are flattened component names; an entry that does not parse
                    // is logged and skipped.
                    ComponentName component = ComponentName.unflattenFromString(componentName);
                    if (component == null) {
                        Log.e(TAG, "CBIF: Error parsing component name: " + componentName);
                        continue;
                    }
                    // Package names are compared ignoring case. If the badge names an activity,
                    // the flattened entry must also contain that text; for example an entry for
                    // package "a" with activity "a.Main" does not match a badge for "a" with
                    // activity "a.Other".
                    if (component.getPackageName().equalsIgnoreCase(badgeInfo.getPackageName())) {
                        String activityName = badgeInfo.getActivityName();
                        if (activityName != null && !componentName.contains(activityName)) {
                            continue;
                        }
                        wpRenderer.setButtonCounter(i, DOT_BADGE_COUNT);
                        foundApp = true;
                    }
                }
            }
            // Only a folder with no matching badge goes back to 0, which clears a sentinel set by
            // an earlier call.
            if (!foundApp) {
                wpRenderer.setButtonCounter(i, 0);
            }
        }

    }

    /**
     * Replaces any launcher registered earlier; only a weak reference is kept.
     */
    public static void registerLauncherCallbacks(LauncherCallbacks launcherCallbacks) {
        launcherCallbacksWeakReference = new WeakReference<>(launcherCallbacks);
    }

    /**
     * One call removes this listener from every sensor it was registered with.
     */
    private void unregisterRotationSensorListener() {
        if (sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(this);
    }

    /**
     * isVisibleInMenu is the inverse of isWallpaper from updateWpBadges. Entries for the same
     * package and activity are dropped, and a menu-visible update also drops non-persistent
     * entries for the same package under any activity. A non-menu update that meets a persistent
     * entry keeps it and returns without adding anything or refreshing folders. Otherwise a
     * non-zero count is added as a new entry and folder slots are rechecked; a count of 0 just
     * removes.
     */
    private void updateWpBadgeInfos(String pkgName, String actName, int count, boolean isVisibleInMenu) {
        boolean visibleInMenuChanged = false;
        for (Iterator<BadgeInfo> iterator = wpBadgeInfos.iterator(); iterator.hasNext(); ) {
            BadgeInfo badgeInfo = iterator.next();
            // Example: stored non-persistent entries ("a","X") and ("a","Y"); a menu-visible
            // update for ("a","Z") with count 2 removes both and adds ("a","Z",2).
            if (badgeInfo.matches(pkgName, actName) || (isVisibleInMenu && !badgeInfo.isPersistent()
                    && pkgName.equalsIgnoreCase(badgeInfo.getPackageName()))) {
                // A persistent entry is only protected from non-menu updates; a menu-visible
                // update removes it like any other match.
                if (!isVisibleInMenu && badgeInfo.isPersistent()) {
                    visibleInMenuChanged = true;
                    continue;
                }
                iterator.remove();
            }
        }
        if (visibleInMenuChanged) {
            return;
        }
        // Counts of 0 act as a clear: the old entry was removed above and nothing replaces it.
        if (count != 0) {
            wpBadgeInfos.add(new BadgeInfo(pkgName, actName, count, isVisibleInMenu));
        }
        makeButtonRedIfBadgesInFolders();
    }

    /**
     * Asks the renderer to recompute button hit boxes; onTouch calls this before reading the min
     * and max arrays.
     */
    public void calculateButtonsTapArea() {
        if (wpRenderer == null) {
            return;
        }
        wpRenderer.updateButtonTapAreas();

    }

    /**
     * Same dispatch as the other launcher actions: in launcher mode the callback is called
     * directly, otherwise the request goes out as a broadcast for the launcher part of this app to
     * handle.
     */
    public void checkNavBarForSetPaddings(boolean hasNavBar) {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.checkNavBarForSetPaddings(hasNavBar);
            }
            return;
        }
        // setPackage keeps the broadcast inside this app, and the permission argument means only
        // receivers holding that permission get it.
        Intent intent = new Intent("ipc_launcher_action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("checkNavBarForSetPaddings", true);
        intent.putExtra("hasNavBar", hasNavBar);
        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
    }

    /**
     * Replays every stored badge into the renderer's counters, then recomputes folder slots; with
     * no renderer it returns as soon as there is a badge to replay.
     */
    public void checkNotificationCounts() {
        for (BadgeInfo badgeInfo : wpBadgeInfos) {
            if (wpRenderer == null) {
                return;
            }
            wpRenderer.updateButtonCounters(badgeInfo.getPackageName(), badgeInfo.getActivityName(), badgeInfo.getCount(), false);
        }
        if (!wpBadgeInfos.isEmpty()) {
            makeButtonRedIfBadgesInFolders();
        }
    }

    /**
     * Removes one component from the folder stored for that slot; nothing happens without
     * SettingsManager or its folder database.
     */
    public void deleteItemFromFolder(int position, ComponentName itemComponent) {
        SettingsManager wpAppState = SettingsManager.peekInstance();
        if (wpAppState == null) return;
        FoldersDbHelper foldersDbHelper = wpAppState.getFoldersDbHelper();
        if (foldersDbHelper == null) return;
        foldersDbHelper.removeComponent(position, itemComponent);
    }

    /**
     * After the launcher is told to destroy itself, directly or by broadcast, the calling thread
     * is blocked for 500 ms; an interrupt only ends the wait early.
     */
    public void destroyLauncher() {
        if (!wpMode) {
            // we are inside the launcher
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.onDestroy();
            }
        } else {
            // we are inside the wallpaper
            Intent intent = new Intent("ipc_launcher_action");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("destroy", true);
            appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
        }
        try {
            Thread.sleep(500);
        } catch (Exception ignored) {

        }
    }

    /**
     * Acts only when the current theme code is 10 or 11: prefs are set to background place 6,
     * textColor "-1" and no inverted launcher colour, and the renderer gets text colour code 7,
     * background 6 and a redraw. Other themes are left as they are.
     */
    @Override
    public void disableFullVersion() {

        if (wpRenderer != null && (wpRenderer.getThemeCode() == 10 || wpRenderer.getThemeCode() == 11)) {
            SettingsManager.putIntPref("backgroundBitmapPlace", 6);
            SettingsManager.putStringPref("textColor", String.valueOf(-1));
            SettingsManager.putBooleanPref("launcherInvertedColor", false);
            wpRenderer.setTextColorCode(7);
            wpRenderer.requestBackgroundChange(6, false);
            wpRenderer.requestRedraw();
        }
    }

    /**
     * Empty title when no renderer exists.
     */
    public String getButtonName(int position) {
        if (wpRenderer == null) {
            return "";
        }
        return wpRenderer.getButtonTitle(position);
    }

    /**
     * The four bound getters return empty arrays without a renderer; onTouch indexes them only
     * after confirming a renderer, so it never reads these empty arrays.
     */
    public float[] getButtonXMax() {
        if (wpRenderer != null) {
            return wpRenderer.getButtonXMaxs();
        }
        return new float[0];
    }

    public float[] getButtonXMin() {
        if (wpRenderer != null) {
            return wpRenderer.getButtonXMins();
        }
        return new float[0];
    }

    public float[] getButtonYMax() {
        if (wpRenderer != null) {
            return wpRenderer.getButtonYMaxs();
        }
        return new float[0];
    }

    public float[] getButtonYMin() {
        if (wpRenderer != null) {
            return wpRenderer.getButtonYMins();
        }
        return new float[0];
    }

    /**
     * Meaningful only when onOffsetsChanged saw a 0.5 offset and step before any renderer existed;
     * otherwise it stays 0.
     */
    public float getFirstXOffset() {
        return firstXOffset;
    }

    public float getFirstXOffsetStep() {
        return firstXOffsetStep;
    }

    public String getSceneFragmentShader() {
        return sceneFragmentShader;
    }

    public String getTextFragmentShader() {
        return textFragmentShader;
    }

    /**
     * Falls back to 1920 by 1080 (see getWidth) until a renderer reports its real size.
     */
    public int getHeight() {
        if (wpRenderer != null) {
            return wpRenderer.getHeight();
        }
        return 1920;
    }

    /**
     * Null when no launcher ever registered or the registered one was garbage collected.
     */
    public LauncherCallbacks getLauncherCallbacks() {
        if (launcherCallbacksWeakReference != null) {
            return launcherCallbacksWeakReference.get();
        }
        return null;
    }

    /**
     * The array itself is returned, so a caller that writes to it changes what later callers read.
     */
    public float[] getMatricesParams() {
        return matricesParams;
    }

    /**
     * Builds the renderer for a new GL surface. Apart from the case below, any existing main
     * renderer has its surface paused, any demo renderer is paused and dropped, and the new one
     * becomes wpRenderer or, when isDemo is true, wpRendererDemo.
     */
    public WPRenderer getNewRenderer(GLSurfaceView glSurfaceView, Context rendererContext, boolean launcherMode, boolean isDemo) {

        // While the live wallpaper runs and another app is home (the launcher opened for the
        // wallpaper's app list), the launcher's renderer leaves the wallpaper's renderer in place.
        if (launcherMode && wpMode && !WallpaperUtils.isDefaultLauncher(appContext)) {
            // This renderer is returned without being stored, so the holder's badges, touches and
            // settings keep going to the wallpaper's renderer.
            return new WPRenderer(this, glSurfaceView, rendererContext, true, isDemo);
        }
        // The old main renderer's surface is paused even when a demo is being built; its reference
        // is kept and only replaced when a non-demo renderer is made.
        if (wpRenderer != null) {
            GLSurfaceView oldGlSurface = wpRenderer.getView();
            Log.w(TAG, "getNewRenderer: old instance of wpRenderer found, try to pause it");
            if (oldGlSurface != null) {
                oldGlSurface.onPause();
            }
        }
        // Only one demo renderer exists at a time: an earlier one is paused and dropped before any
        // new renderer is built.
        if (wpRendererDemo != null) {
            GLSurfaceView oldGlSurfaceDemo = wpRendererDemo.getView();
            if (oldGlSurfaceDemo != null) {
                oldGlSurfaceDemo.onPause();
            }
            wpRendererDemo = null;
        }
        WPRenderer newWpRenderer = new WPRenderer(this, glSurfaceView, rendererContext, launcherMode, isDemo);
        if (!isDemo) {
            wpRenderer = newWpRenderer;
            return wpRenderer;
        }
        wpRendererDemo = newWpRenderer;
        return wpRendererDemo;
    }

    /**
     * Clamped to plus or minus MAX_ROTATION_AMPLITUDE by onSensorChanged; stays 0 until a rotation
     * sensor reports.
     */
    public float getRotationX() {
        return rotationX;
    }

    public float getRotationY() {
        return rotationY;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public long getStartUpTimestamp() {
        return startUpTimestamp;
    }

    public String getSceneVertexShader() {
        return sceneVertexShader;
    }

    public String getTextVertexShader() {
        return textVertexShader;
    }

    /**
     * Created lazily on first request and released in onDestroy.
     */
    public WeatherChecker getWeatherChecker() {
        if (weatherChecker == null) {
            weatherChecker = WeatherChecker.getInstance();
        }
        return weatherChecker;
    }

    public int getWidth() {
        if (wpRenderer != null) {
            return wpRenderer.getWidth();
        }
        return 1080;
    }

    /**
     * Live list, not a copy.
     */
    public List<BadgeInfo> getWpBadgeInfos() {
        return wpBadgeInfos;
    }

    /**
     * The clock getters fall back to 0.5, 0.6 and zoom 0.5 while no renderer exists.
     */
    public float getXClockPosition() {
        if (wpRenderer != null) {
            return wpRenderer.getClockX();
        }
        return 0.5f;
    }

    public float getYClockPosition() {
        if (wpRenderer != null) {
            return wpRenderer.getClockY();
        }
        return 0.6f;
    }

    public float getZoomClock() {
        if (wpRenderer != null) {
            return wpRenderer.getZoomClock();
        }
        return 0.5f;
    }

    /**
     * Opens launcher settings directly in launcher mode, otherwise through the package-limited
     * broadcast.
     */
    @Override
    public void gotoLauncherSettings() {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.gotoLauncherSettings();
            }
            return;
        }
        Intent intent = new Intent("ipc_launcher_action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("gotoLauncherSettings", true);
        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
    }

    /**
     * True without a renderer, as are isSecondsVisible and isTimeFormat24h; the button-visibility
     * checks below are false instead.
     */
    public boolean hasNavBar() {
        return wpRenderer == null || wpRenderer.hasNavBar();
    }

    public boolean isButtonsVisible01() {
        return wpRenderer != null && wpRenderer.isButtonsVisible01();
    }

    public boolean isButtonsVisible234() {
        return wpRenderer != null && wpRenderer.isButtonsVisible234();
    }

    public boolean isButtonsVisible789() {
        return wpRenderer != null && wpRenderer.isButtonsVisible789();
    }

    public boolean isFlaresEnabled() {
        return flaresEnabled;
    }

    public boolean isFoldersButtonsVisible() {
        return wpRenderer != null && wpRenderer.isFoldersButtonsVisible();
    }

    /**
     * Action code 3 marks a folder button, the same code makeButtonRedIfBadgesInFolders and
     * setFolderButton use.
     */
    public boolean isItFolderButton(int position) {
        if (wpRenderer == null) {
            return false;
        }
        return (wpRenderer.getButtonAction(position) == 3);
    }

    /**
     * Set from prefs and by the constructor when no usable sensor is found; onVisibilityChanged
     * reads it to decide on sensor registration.
     */
    public boolean isMovableBackgroundEnabled() {
        return movableBackgroundEnabled;
    }

    public boolean isRendererVisible() {
        return rendererVisible;
    }

    public boolean isSecondsVisible() {
        return wpRenderer == null || wpRenderer.isSecondsVisible();
    }

    public boolean isTimeFormat24h() {
        return wpRenderer == null || wpRenderer.isTimeFormat24h();
    }

    public boolean isWpMode() {
        return wpMode;
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Vibrates only when the renderer's vibrate setting is on; errors from the check or the
     * vibration are logged, not thrown.
     */
    public void onButtonLongClick() {
        if (wpRenderer != null) {
            try {
                if (wpRenderer.isButtonsVibrate()) {
                    WallpaperUtils.vibrate(appContext);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error ", e);
            }
        }
    }

    /**
     * Stops the timer, sensors and receivers before dropping the renderers, then releases the
     * weather checker and SettingsManager. Setting INSTANCE to null means the next getInstance
     * builds a new holder and runs the whole constructor again.
     */
    public void onDestroy() {
        stopTimer();
        unregisterRotationSensorListener();
        unregisterListeners();
        if (wpRenderer != null) {
            wpRenderer = null;
        }
        if (wpRendererDemo != null) {
            wpRendererDemo = null;
        }
        if (weatherChecker != null) {
            weatherChecker.release();
            weatherChecker = null;
        }
        SettingsManager wpAppState = SettingsManager.peekInstance();
        if (wpAppState != null) {
            wpAppState.release();
        }
        INSTANCE = null;
    }

    /**
     * Folder contents changed elsewhere; the renderer reloads them on its own schedule.
     */
    @Override
    public void onFoldersChanged() {
        if (wpRenderer != null) {
            wpRenderer.requestFoldersReload();
        }
    }

    /**
     * Ignored in wallpaper mode; only launcher visibility is passed through here.
     */
    public void onLauncherVisibilityChanged(boolean isVisible) {
        if (wpMode) return;
        onVisibilityChanged(isVisible);
    }

    /**
     * Before a renderer exists, only the pair 0.5 and 0.5 is remembered, which also clears
     * defaultScreenNotSet so the page step is not set on a later call. With a renderer, the first
     * call passes the offset, step and page 0 once, and every call then sets the offset.
     */
    public void onOffsetsChanged(float xOffset, float xOffsetStep) {

        if (wpRenderer == null) {
            if (xOffsetStep == 0.5 && xOffset == 0.5) {
                firstXOffset = xOffset;
                firstXOffsetStep = xOffsetStep;
                defaultScreenNotSet = false;
            }
            return;
        }
        if (defaultScreenNotSet) {
            wpRenderer.setXOffsetAndPageStep(xOffset, xOffsetStep, 0);
            defaultScreenNotSet = false;
        }
        wpRenderer.setXOffset(xOffset, xOffsetStep);
    }

    /**
     * Converts each reading to a small x (roll) and y (pitch) tilt, makes the first reading after
     * registration the neutral pose, and clamps the tilt by moving that pose along. getOrientation
     * gives radians, divided by 24 on the accelerometer path and by 16 for rotation vectors; the
     * orientation sensor gives degrees, divided by 2000.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = 0f;
        float y = 0f;
        boolean rotationChanged = false;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:

                System.arraycopy(event.values, 0, mAccelerometerReading, 0, mAccelerometerReading.length);
                // The accelerometer path uses whatever magnetometer reading was stored last; the
                // magnetic-field case only stores and does not change the tilt.
                SensorManager.getRotationMatrix(mRotationMatrix, null, mAccelerometerReading, mMagnetometerReading);
                SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
                x = mOrientationAngles[2] / 24;
                y = mOrientationAngles[1] / 24;
                rotationChanged = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mMagnetometerReading, 0, mMagnetometerReading.length);
                break;
            case Sensor.TYPE_ORIENTATION:
                x = event.values[2] / 2000;
                y = event.values[1] / 2000;
                rotationChanged = true;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                // Only the first three vector components are copied, which is all this conversion
                // reads.
                System.arraycopy(event.values, 0, rotationVectorValues, 0, rotationVectorValues.length);
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationVectorValues);
                SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
                x = mOrientationAngles[2] / 16;
                y = mOrientationAngles[1] / 16;
                rotationChanged = true;
                break;
            default:
                break;
        }

        // Worked case: offset 0 and x = 0.1 gives rotationX 0.1, above 0.06, so the offset moves
        // to 0 + 0.1 - 0.06 = 0.04 and rotationX becomes 0.06. Turning back to x = 0 then gives
        // -0.04, inside the limit, so the background follows at once instead of waiting to return
        // past the old centre.
        if (rotationChanged) {
            if (rotationOffsetReset) {
                rotationOffsetReset = false;
                rotationOffsetX = x;
                rotationOffsetY = y;
            }
            rotationX = x - rotationOffsetX;
            rotationY = y - rotationOffsetY;
            if (Math.abs(rotationX) > MAX_ROTATION_AMPLITUDE) {
                if (rotationX > 0) {
                    rotationOffsetX = rotationOffsetX + rotationX - MAX_ROTATION_AMPLITUDE;
                } else {
                    rotationOffsetX = rotationOffsetX + rotationX + MAX_ROTATION_AMPLITUDE;
                }
                rotationX = x - rotationOffsetX;
            }
            if (Math.abs(rotationY) > MAX_ROTATION_AMPLITUDE) {
                if (rotationY > 0) {
                    rotationOffsetY = rotationOffsetY + rotationY - MAX_ROTATION_AMPLITUDE;
                } else {
                    rotationOffsetY = rotationOffsetY + rotationY + MAX_ROTATION_AMPLITUDE;
                }
                rotationY = y - rotationOffsetY;
            }
        }
    }

    /**
     * Pending settings work is flushed before teardown so it is not lost with the holder.
     */
    public void onSwitchFromLauncherMode() {
        SettingsManager.flushPendingTasks();
        onDestroy();
    }

    /**
     * Finds which visible button contains the touch, handles folder buttons by opening the folder
     * in the launcher, and always ends by passing the tap to the renderer unless it returned
     * early. In wallpaper mode touches are dropped while the renderer's touch is locked or when
     * bigButton is false.
     */
    public void onTouch(float touchX, float touchY, boolean bigButton) {

        if (wpRenderer == null) {
            return;
        }
        if (wpMode && wpRenderer.isTouchLocked()) {
            return;
        }
        if (wpMode && !bigButton) {
            return;
        }
        // Hit boxes are recomputed first so the bounds read next match the current layout.
        calculateButtonsTapArea();
        float[] xMin = getButtonXMin();
        float[] xMax = getButtonXMax();
        float[] yMin = getButtonYMin();
        float[] yMax = getButtonYMax();
        boolean isB01Visible = isButtonsVisible01();
        boolean isB234Visible = isButtonsVisible234();
        boolean isB789Visible = isButtonsVisible789();
        boolean isFoldersVisible = isFoldersButtonsVisible();
        boolean isAdditionButtonsVisible = wpRenderer.isPortrait();

        // Without SettingsManager or its folder database the touch is dropped entirely, even for
        // buttons that are not folders.
        SettingsManager wpAppState = SettingsManager.peekInstance();
        if (wpAppState == null) return;
        FoldersDbHelper foldersDbHelper = wpAppState.getFoldersDbHelper();
        if (foldersDbHelper == null) return;
        int foldersRefreshIteration = 0;

        // Slots 0 and 1 need the 01 group visible, 2 to 4 the 234 group, 5 and 6 the folder
        // buttons, and 7 to 9 both portrait layout and the 789 group; for example, slot 5 is
        // skipped while folder buttons are hidden, whatever else is visible.
        for (int i = 0; i < 10; i++) {
            if (((isB01Visible || i >= 2)
                    && (isB234Visible || i <= 1 || i >= 5)
                    && (isFoldersVisible || (i != 5 && i != 6)))
                    && (isAdditionButtonsVisible || i <= 6)) {
                if (!isB789Visible && i > 6) {
                    continue;
                }
                // Bounds are exclusive, so a touch exactly on an edge does not hit the button.
                if (touchX <= xMin[i] || touchX >= xMax[i] || touchY <= yMin[i] || touchY >= yMax[i]) {
                    continue;
                }
                // Folder data may still be loading: it is polled every 50 ms up to 40 times, at
                // most about two seconds on the calling thread, and the touch is dropped if it
                // never appears.
                if (isItFolderButton(i)) {
                    ArrayList<String> folder = foldersDbHelper.getFolder(i);
                    if (folder == null) {
                        while (foldersRefreshIteration < 40) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ignored) {

                            }
                            foldersRefreshIteration++;
                            folder = foldersDbHelper.getFolder(i);
                            if (folder != null) break;
                        }
                        if (folder == null) {
                            Log.w(TAG, "Folder data is not ready, ignore the touch");
                            return;
                        }
                    }
                    // An empty folder shows a message and ends the touch without passing the tap
                    // to the renderer.
                    if (folder.isEmpty()) {
                        Log.w(TAG, "Empty folder, show toast", new Throwable());
                        showToast(StringIds.emptyFolderMessage, true);
                        return;
                    }
                    // the touch is moved to the centre of the folder button
                    touchX = xMin[i] + (xMax[i] - xMin[i]) / 2.0f;
                    // The centre is computed from the bounds; for xMin 100 and xMax 300 the new
                    // touchX is 200, and the renderer's onTap below gets these centred
                    // coordinates.
                    touchY = yMin[i] + (yMax[i] - yMin[i]) / 2.0f;
                    if (!wpMode) {
                        LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
                        if (launcherCallbacks != null) {
                            // The folder's component list goes to the launcher as is; in wallpaper
                            // mode the same data travels as broadcast extras.
                            launcherCallbacks.onClickButtonFolder(i, getButtonName(i), folder, touchX, touchY);
                        }
                    } else {
                        Intent intent = new Intent("ipc_launcher_action");
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("onClickButtonFolder", true);
                        intent.putExtra("buttonId", i);
                        intent.putExtra("title", getButtonName(i));
                        intent.putExtra("touchX", touchX);
                        intent.putExtra("touchY", touchY);
                        intent.putStringArrayListExtra("componentNames", folder);
                        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
                        Log.i(TAG, "onTouch: intent onClickButtonFolder sent");
                    }
                }
                // Only the first button hit is handled; later slots are not checked.
                break;
            }
        }
        wpRenderer.onTap(touchX, touchY);
    }

    /**
     * On show the renderer resumes and, if movable background is on, sensors are registered, which
     * also resets the neutral pose. On hide sensors are unregistered only when a renderer exists.
     * The visible flag is stored in every case.
     */
    public void onVisibilityChanged(boolean visible) {

        if (visible) {
            if (wpRenderer != null) {
                wpRenderer.resumeRendering();
            }
            if (movableBackgroundEnabled) {
                registerRotationSensorListener();
            }
        } else {
            if (movableBackgroundEnabled && wpRenderer != null) {
                unregisterRotationSensorListener();
            }
        }
        rendererVisible = visible;
    }

    /**
     * All ten counters go to 0, non-persistent badges are dropped and persistent ones are replayed
     * into the renderer, then folder slots are recomputed. Without a renderer it returns at the
     * first persistent badge, so later non-persistent entries stay in the list.
     */
    public void purgeNotificationCounts() {
        if (wpRenderer != null) {
            for (int i = 0; i < 10; i++) {
                wpRenderer.setButtonCounter(i, 0);
            }
        }
        for (Iterator<BadgeInfo> iterator = wpBadgeInfos.iterator(); iterator.hasNext(); ) {
            BadgeInfo badgeInfo = iterator.next();
            if (!badgeInfo.isPersistent()) {
                iterator.remove();
                continue;
            }
            if (wpRenderer == null) {
                return;
            }
            wpRenderer.updateButtonCounters(badgeInfo.getPackageName(), badgeInfo.getActivityName(), badgeInfo.getCount(), false);
        }
        if (!wpBadgeInfos.isEmpty()) {
            makeButtonRedIfBadgesInFolders();
        }
    }

    /**
     * Reads the next system alarm clock and shows it as "¤ " plus weekday and time, in 24-hour
     * form or 12-hour form with an English AM or PM marker. With no alarm the text is empty. A
     * trigger time equal to the constant below is logged and also shown as empty.
     */
    public void receiveNextAlarm() {
        if (wpRenderer == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
        String text = "";
        if (alarmClockInfo != null) {
            long nextAlarmTime = alarmClockInfo.getTriggerTime();
            if (nextAlarmTime != 1510347600000L) {
                if (wpRenderer.isTimeFormat24h()) {
                    text = "¤ " + DateFormat.format("EE H:mm", nextAlarmTime);
                } else {
                    text = "¤ " + WallpaperUtils.formatDate("EE h:mm ", nextAlarmTime) + new SimpleDateFormat("a", Locale.ENGLISH).format(nextAlarmTime);
                }
            } else {
                Log.e(TAG, "receiveNextAlarm: error alarm value");
            }
        }
        wpRenderer.setNextAlarm(text);
    }

    /**
     * Starts the billing check only on the first call for this holder; later calls do nothing,
     * even if that check failed.
     */
    public void refreshInventoryInfo() {

        if (isInventoryInfoCheckedOnStart) {
            return;
        }
        isInventoryInfoCheckedOnStart = true;
        startRequestIabInventoryTask();
    }

    /**
     * Each listener is created and registered only while its field is null, so repeated calls
     * register nothing twice; unregisterListeners clears the fields so a later call registers
     * again.
     */
    public void registerListeners() {
        if (prefChangeHandler == null) {
            prefChangeHandler = new PreferenceChangeHandler(appContext);
            settings.registerOnSharedPreferenceChangeListener(prefChangeHandler);
        }

        if (alarmListenerReceiver == null) {
            alarmListenerReceiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (wpRenderer != null) {
                                receiveNextAlarm();
                            }
                        }
                    };
            // Fires when the system's next alarm clock changes, so the alarm text follows edits
            // made in the clock app.
            appContext.registerReceiver(alarmListenerReceiver, new IntentFilter(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        }

        if (badgeCountsReceiver == null) {
            badgeCountsReceiver = new BadgeCountReceiver(this);
            // The badge receiver is exported, so other apps' badge broadcasts reach it.
            ContextCompat.registerReceiver(appContext, badgeCountsReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"), ContextCompat.RECEIVER_EXPORTED);
        }

        // Installs, removals and changes of any package make the renderer reload folders, since
        // folders hold component names of installed apps.
        if (appListenerReceiver == null) {
            IntentFilter appIntentFilter = new IntentFilter();
            appIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            appIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            appIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            appIntentFilter.addDataScheme("package");
            appListenerReceiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (wpRenderer != null) {
                                wpRenderer.requestFoldersReload();
                            }
                        }
                    };
            appContext.registerReceiver(appListenerReceiver, appIntentFilter);
        }

        // Apps on external storage become available after boot, so folders are reloaded then too.
        if (sdCardAvailableReceiver == null) {
            sdCardAvailableReceiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (wpRenderer != null) {
                                wpRenderer.requestFoldersReload();
                            }
                        }
                    };
            appContext.registerReceiver(sdCardAvailableReceiver, new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        }
    }

    /**
     * Registers every sensor the constructor kept, at a 16,000 microsecond sampling period, about
     * 60 readings per second; normally only one is kept, or the accelerometer and magnetic pair.
     */
    public void registerRotationSensorListener() {
        if (sensorManager == null) {
            return;
        }
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(this, rotationVectorSensor, 16_000);
        }
        if (gameRotationVectorSensor != null) {
            sensorManager.registerListener(this, gameRotationVectorSensor, 16_000);
        }
        if (geomagneticRotationSensor != null) {
            sensorManager.registerListener(this, geomagneticRotationSensor, 16_000);
        }
        if (orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor, 16_000);
        }
        if (accelerometerSensor != null) {
            sensorManager.registerListener(this, accelerometerSensor, 16_000);
        }
        if (magneticFieldSensor != null) {
            sensorManager.registerListener(this, magneticFieldSensor, 16_000);
        }
        // Set after registering, so the first reading after any new registration becomes the
        // neutral pose.
        rotationOffsetReset = true;
    }

    /**
     * Runs on its own thread (see startRequestIabInventoryTask). It connects a billing client and,
     * on response code 0, queries one-time ("inapp") purchases; the first purchase whose products
     * include the decrypted product id has its JSON and signature, each joined with a fresh UUID,
     * encrypted with javaCryptKeys and stored as PData and PSign. The client is ended after the
     * query or any failure, and every exception in setup is swallowed.
     */
    void requestIabInventory() {

        try {
            SettingsManager wpAppState = SettingsManager.peekInstance();
            if (wpAppState == null) {
                Log.e(TAG, "BCheck: wpAppState is NULL");
                return;
            }
            Context appContext = wpAppState.getContext();
            if (appContext == null) {
                Log.e(TAG, "BCheck: AppContext is NULL");
                return;
            }
            PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();
            // The purchases-updated listener is empty; only the query below changes state.
            BillingClient billingClient = BillingClient.newBuilder(appContext).setListener(
                    (billingResult1, purchases1) -> {
                    })
                    .enablePendingPurchases(pendingParams)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult1) {
                    // 0 is the billing library's OK response code; any other code is logged and
                    // the client ended.
                    if (billingResult1.getResponseCode() == 0) {
                        try {
                            String pkgReviewTitle = Variables.getInstance().decryptPairA(appContext);
                            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                                    .setProductType("inapp")
                                    .build();
                            billingClient.queryPurchasesAsync(queryParams,
                                    (billingResult2, list) -> {
                                        // Nothing is written when no purchase matches, so earlier
                                        // stored values stay as they were.
                                        if (billingResult2.getResponseCode() == 0 && list != null) {
                                            for (Purchase purchase : list) {
                                                if (purchase.getProducts().contains(pkgReviewTitle)) {
                                                    JavaCrypt javaCrypt = JavaCrypt.getInstance();
                                                    SettingsManager.putStringPref("PData", javaCrypt.encrypt((purchase.getOriginalJson() + " " + javaCrypt.generateUuid()), javaCryptKeys));
                                                    SettingsManager.putStringPref("PSign", javaCrypt.encrypt((purchase.getSignature() + " " + javaCrypt.generateUuid()), javaCryptKeys));
                                                    break;
                                                }
                                            }
                                        }
                                        cleanUpBillingClient(billingClient);
                                    }
                            );
                        } catch (Exception ee) {
                            cleanUpBillingClient(billingClient);
                        }
                    } else {
                        Log.e(TAG, "BCheck: Unable to connect to Billing service, result: " + billingResult1.getResponseCode());
                        cleanUpBillingClient(billingClient);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.e(TAG, "BCheck: Service disconnected.");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * False when no launcher is registered.
     */
    public boolean requestXOffsetFromLauncher() {
        LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
        if (launcherCallbacks != null) {
            return launcherCallbacks.requestXOffsetToWP();
        }
        return false;
    }

    /**
     * Always cancels and recreates, unlike startTimer, which does nothing while a timer exists.
     */
    public void resetTimer() {
        if (serviceTimer != null) {
            serviceTimer.cancel();
            serviceTimer = null;
        }
        startTimer();
    }

    /**
     * Restarts the launcher directly in launcher mode, otherwise by broadcast.
     */
    @Override
    public void restartLauncher() {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.restart();
            }
            return;
        }
        Intent intent = new Intent("ipc_launcher_action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("restart", true);
        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
    }

    /**
     * Same launcher-or-broadcast dispatch for restoring defaults.
     */
    public void restoreDefaultsForLauncher() {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.restoreDefaults();
            }
            return;
        }
        Intent intent = new Intent("ipc_launcher_action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("restoreDefaults", true);
        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
    }

    /**
     * Forwards one app's badge count to the launcher; in wallpaper mode the package, activity and
     * count travel as extras.
     */
    public void sendAppBadgesToLauncher(String packageName, String activityName, int badgeCount) {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.sendAppBadgesToLauncher(packageName, activityName, badgeCount);
            }
            return;
        }
        Intent intent = new Intent("ipc_launcher_action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("sendAppBadgesToLauncher", true);
        intent.putExtra("callingPackageName", packageName);
        intent.putExtra("callingActivityName", activityName);
        intent.putExtra("badgeCount", badgeCount);
        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
    }

    /**
     * Both inverted-colour flags and the theme code are sent with the colour so the launcher can
     * match the wallpaper's text.
     */
    public void sendTextColorToLauncher(int launcherTextColor, int themeCode, boolean isLauncherInvertedColor, boolean isWpLauncherInvertedColor) {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.setTextColorFromWP(launcherTextColor, themeCode, isLauncherInvertedColor, isWpLauncherInvertedColor);
            }
            return;
        }
        Intent intent = new Intent("ipc_launcher_action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("setTextColorFromWP", true);
        intent.putExtra("launcherTextColor", launcherTextColor);
        intent.putExtra("themeCode", themeCode);
        intent.putExtra("launcherInvertedColor", isLauncherInvertedColor);
        intent.putExtra("wallpaperInvertedColor", isWpLauncherInvertedColor);
        appContext.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
    }

    /**
     * Called every 100 ms through the timer; updates the main and the demo renderer, whichever
     * exist.
     */
    @Override
    public void serviceTimerTick() {
        if (wpRenderer != null) {
            wpRenderer.update();
        }
        if (wpRendererDemo != null) {
            wpRendererDemo.update();
        }
    }

    /**
     * Missing bitmap or renderer shows an error toast. If the renderer's surface is updating, it
     * polls every 20 ms for up to one second, at most about 50 sleeps, then sets the background
     * even if the surface is still busy. The same wait appears in both 3D variants below.
     */
    @Override
    public void set2dBackground(Bitmap bgBitmap, int backgroundBitmapPlace) {
        if (bgBitmap == null || wpRenderer == null) {
            Log.e(TAG, "simple background load error: " + ((wpRenderer == null) ? "renderer is NULL" : "") + ((bgBitmap == null) ? "bitmap is NULL" : ""));
            showToast(StringIds.backgroundLoadError, true);
            return;
        }
        if (wpRenderer.isSurfaceUpdating()) {
            long timeStart = System.currentTimeMillis();
            // wait until ready state
            while (System.currentTimeMillis() - timeStart < 1000) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!wpRenderer.isSurfaceUpdating()) {
                    break;
                }
            }
            if (wpRenderer.isSurfaceUpdating()) {
                Log.e(TAG, "setUser2dBackground: renderer still not ready, but will try to set background");
            }
        }
        wpRenderer.setCustomBackground(bgBitmap, backgroundBitmapPlace);
    }

    /**
     * Same null check and one-second wait as set2dBackground, but only the background place is
     * passed, with no bitmaps.
     */
    @Override
    public void set3dAutoBackground(int backgroundBitmapPlace) {
        if (wpRenderer == null) {
            Log.e(TAG, "3d background load error: renderer is NULL");
            showToast(StringIds.backgroundLoadError, true);
            return;
        }
        if (wpRenderer.isSurfaceUpdating()) {
            long timeStart = System.currentTimeMillis();
            // wait until ready state
            while (System.currentTimeMillis() - timeStart < 1000) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!wpRenderer.isSurfaceUpdating()) {
                    break;
                }
            }
            if (wpRenderer.isSurfaceUpdating()) {
                Log.e(TAG, "set3dAutoBackground: renderer still not ready, but will try to set background");
            }
        }
        wpRenderer.setBackgroundPlace(backgroundBitmapPlace);
    }

    /**
     * Both front and back bitmaps and a renderer must exist; the log names each missing part
     * before showing the error toast.
     */
    @Override
    public void set3dBackground(Bitmap bgBitmapFront, Bitmap bgBitmapBack, int backgroundBitmapPlace) {

        if (bgBitmapFront == null || bgBitmapBack == null || wpRenderer == null) {
            Log.e(TAG, "3d background load error: " + ((wpRenderer == null) ? "renderer is NULL" : "")
                    + ((bgBitmapFront == null) ? "front bitmap is NULL" : "") + ((bgBitmapBack == null) ? "rear bitmap is NULL" : ""));
            showToast(StringIds.backgroundLoadError, true);
            return;
        }
        if (wpRenderer.isSurfaceUpdating()) {
            long timeStart = System.currentTimeMillis();
            // wait until ready state
            while (System.currentTimeMillis() - timeStart < 1000) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!wpRenderer.isSurfaceUpdating()) {
                    break;
                }
            }
            if (wpRenderer.isSurfaceUpdating()) {
                Log.e(TAG, "set3dBackground: renderer still not ready, but will try to set background");
            }
        }
        wpRenderer.setDualBackground(bgBitmapFront, bgBitmapBack, backgroundBitmapPlace);
    }

    /**
     * A wallpaper request always sets wallpaper mode. A launcher request clears it only when the
     * live wallpaper is not active, so while the wallpaper runs a getInstance call from the
     * launcher leaves wpMode true.
     */
    public void setActiveWPRendererHolder(boolean isWPActive) {

        if (!isWPActive) {
            if (!WallpaperUtils.isLiveWallpaperActive(appContext)) {
                wpMode = false;
            }
            return;
        }
        wpMode = true;
    }

    /**
     * The counter is cleared before the action changes, so a badge from the previous use of the
     * slot does not linger. Action 2 also stores the launch intent; action 3 sets the subtitle to
     * the name, reloads folders and recomputes folder badges.
     */
    @Override
    public void setButton(int position, int slotConfig, String name, Intent appIcon) {
        if (wpRenderer != null) {
            wpRenderer.setButtonCounter(position, 0);
            wpRenderer.setButtonAction(slotConfig, position);
            wpRenderer.setButtonTitle(name, position);
            if (slotConfig == 2) {
                wpRenderer.setButtonIntent(appIcon, position);
            } else if (slotConfig == 3) {
                wpRenderer.setButtonSubtitle(name, position);
                wpRenderer.requestFoldersReload();
                makeButtonRedIfBadgesInFolders();
            }
        }
    }

    /**
     * In launcher mode the launcher adjusts button height itself; in wallpaper mode the renderer
     * does it, with no broadcast sent.
     */
    @Override
    public void setButtonsHeight() {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.setButtonsHeight();
            }
            return;
        }
        if (wpRenderer != null) {
            wpRenderer.updateButtonsHeight();
        }
    }

    /**
     * Passes a line adjustment straight to the renderer, which saves it.
     */
    public void setButtonsLine(int line, int y) {
        if (wpRenderer != null) {
            wpRenderer.saveButtonsLineAdjustment(line, y);
        }
    }

    /**
     * Only writes the pref, for example "0.5,0.6,0.5"; the renderer picks it up when
     * PreferenceChangeHandler sees clockAdjustment change.
     */
    public void setClockPosition(float x, float y, float zoom) {
        SettingsManager.putStringPref("clockAdjustment", x + "," + y + "," + zoom);
    }

    /**
     * Marks a launcher page as active in the renderer; ignored without one.
     */
    public void setDefaultLauncherScreen(int page) {
        if (wpRenderer == null) {
            return;
        }
        wpRenderer.onScreenActivated(page);
    }

    /**
     * Same as setButton with action 3, using ownName for both title and subtitle.
     */
    @Override
    public void setFolderButton(int slotIndex, String ownName) {
        if (wpRenderer == null) return;
        wpRenderer.setButtonCounter(slotIndex, 0);
        wpRenderer.setButtonAction(3, slotIndex);
        wpRenderer.setButtonTitle(ownName, slotIndex);
        wpRenderer.setButtonSubtitle(ownName, slotIndex);
        wpRenderer.requestFoldersReload();
        makeButtonRedIfBadgesInFolders();
    }

    /**
     * Without a renderer only the textColorCode pref is written (unless textColor is 9999). With
     * one, text colour and button type are skipped when backgroundPlace is 10014, the theme code
     * is always set, places below 100000 are applied and stored, and 100001 to 100013 start an
     * image download instead.
     */
    @Override
    public void setTheme(int textColor, int backgroundPlace, int buttonsType, int themeSubVariant) {

        if (wpRenderer != null) {
            if (backgroundPlace != 10014) {
                wpRenderer.setTextColorCode(textColor);
                wpRenderer.setButtonsType(buttonsType);
            }
            wpRenderer.setThemeCode(themeSubVariant);
            if (backgroundPlace < 100000) {
                wpRenderer.requestBackgroundChange(backgroundPlace, true);
                SettingsManager.putIntPref("backgroundBitmapPlace", backgroundPlace);
            } else {
                PickedImage pickedImageFrontDay = null;
                PickedImage pickedImageRearDay = null;
                PickedImage pickedImageFrontNight = null;
                PickedImage pickedImageRearNight = null;
                // The longer screen side, in pixels, is passed as the size limit for the loaded
                // images.
                int maxImageSide = Math.max(appContext.getResources().getDisplayMetrics().heightPixels, appContext.getResources().getDisplayMetrics().widthPixels);
                // Ids 100004, 100007, 100010 and 100013 reuse the front and rear images of the two
                // ids just before them as a day pair and a night pair; the others have a day pair
                // only. Any other id above 100000 shows an error and returns before the redraw and
                // the pref write below.
                switch (backgroundPlace) {
                    case 100001:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100001_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100001.png", 3);
                        break;
                    case 100002:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100002_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100002.png", 3);
                        break;
                    case 100003:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100003_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100003.png", 3);
                        break;
                    case 100004:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100002_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100002.png", 3);
                        pickedImageFrontNight = new PickedImage("https://wallpapers.example/backgrounds/background100003_1.png", 3);
                        pickedImageRearNight = new PickedImage("https://wallpapers.example/backgrounds/background100003.png", 3);
                        break;
                    case 100005:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100005_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100005.png", 3);
                        break;
                    case 100006:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100006_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100006.png", 3);
                        break;
                    case 100007:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100005_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100005.png", 3);
                        pickedImageFrontNight = new PickedImage("https://wallpapers.example/backgrounds/background100006_1.png", 3);
                        pickedImageRearNight = new PickedImage("https://wallpapers.example/backgrounds/background100006.png", 3);
                        break;
                    case 100008:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100008_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100008.png", 3);
                        break;
                    case 100009:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100009_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100009.png", 3);
                        break;
                    case 100010:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100008_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100008.png", 3);
                        pickedImageFrontNight = new PickedImage("https://wallpapers.example/backgrounds/background100009_1.png", 3);
                        pickedImageRearNight = new PickedImage("https://wallpapers.example/backgrounds/background100009.png", 3);
                        break;
                    case 100011:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100011_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100011.png", 3);
                        break;
                    case 100012:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100012_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100012.png", 3);
                        break;
                    case 100013:
                        pickedImageFrontDay = new PickedImage("https://wallpapers.example/backgrounds/background100011_1.png", 3);
                        pickedImageRearDay = new PickedImage("https://wallpapers.example/backgrounds/background100011.png", 3);
                        pickedImageFrontNight = new PickedImage("https://wallpapers.example/backgrounds/background100012_1.png", 3);
                        pickedImageRearNight = new PickedImage("https://wallpapers.example/backgrounds/background100012.png", 3);
                        break;
                    default:
                        Log.e(TAG, "setTheme: unexpected ID: " + backgroundPlace);
                        showToast(StringIds.backgroundLoadError, false);
                        return;
                }
                // A new loader is built only when there is none or the last one has terminated;
                // while one is still running the request is refused with an error toast.
                Thread.State backgroundBitmapLoaderThreadState = null;
                if (backgroundBitmapLoaderThread != null) {
                    backgroundBitmapLoaderThreadState = backgroundBitmapLoaderThread.getState();
                }
                if (backgroundBitmapLoaderThreadState == null || backgroundBitmapLoaderThreadState == Thread.State.TERMINATED) {
                    showToast(StringIds.backgroundLoadingStarted, false);
                    backgroundBitmapLoaderThread = new BackgroundBitmapLoader(null, pickedImageFrontDay, pickedImageRearDay, pickedImageFrontNight, pickedImageRearNight, maxImageSide, backgroundPlace);
                } else {
                    showToast(StringIds.backgroundLoadError, false);
                }
            }

            // 9999 means keep the current text colour: no redraw and no write of textColorCode.
            if (textColor != 9999) {
                wpRenderer.requestRedraw();
            }
        }
        if (textColor != 9999) {
            SettingsManager.putStringPref("textColorCode", String.valueOf(textColor));
        }
    }

    /**
     * Weather data is dropped while no renderer exists.
     */
    @Override
    public void setWeatherInfo(WeatherData info) {
        if (wpRenderer == null) return;
        wpRenderer.setWeatherInfo(info);
    }

    /**
     * Only the launcher can show this dialog; in wallpaper mode the call does nothing.
     */
    public void showOfferDualModeDialog() {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.showOfferDualModeDialog();
            }
        }
    }

    /**
     * On the main thread the toast is shown at once; from any other thread a runnable is handed to
     * MainHandler, holding the context only weakly. Errors while showing are logged.
     */
    @Override
    public void showToast(final String message, final boolean isLongDuration) {
        if (appContext == null) {
            return;
        }
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(appContext, message, (isLongDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            } else {
                final WeakReference<Context> weakReferenceToContext = new WeakReference<>(appContext);
                Runnable runDisplayToast = () -> {
                    Context localContext = weakReferenceToContext.get();
                    if (localContext != null) {
                        Toast.makeText(localContext, message, (isLongDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                };
                MainHandler executor = new MainHandler();
                executor.execute(runDisplayToast);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing toast: ", e);
        }
    }

    /**
     * Same as the string version but takes a string resource id.
     */
    @Override
    public void showToast(final int message, final boolean isLongDuration) {
        if (appContext == null) {
            return;
        }
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(appContext, message, (isLongDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            } else {
                final WeakReference<Context> weakReferenceToContext = new WeakReference<>(appContext);
                Runnable runDisplayToast = () -> {
                    Context localContext = weakReferenceToContext.get();
                    if (localContext != null) {
                        Toast.makeText(appContext, message, (isLongDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                };
                MainHandler executor = new MainHandler();
                executor.execute(runDisplayToast);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing toast: ", e);
        }
    }

    /**
     * In launcher mode the launcher opens its app list directly. In wallpaper mode the app's own
     * launcher activity is started with an extra asking for the app list; FLAG_ACTIVITY_NEW_TASK
     * is needed because the application context is not an Activity.
     */
    public void startLauncherAllAppsActivity() {
        if (!wpMode) {
            LauncherCallbacks launcherCallbacks = getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.onClickAllAppsButton(null);
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String pkgName = appContext.getPackageName();
        String className = pkgName + ".launcher.Launcher";
        intent.setComponent(new ComponentName(pkgName, className));
        intent.putExtra("onClickAllAppsButton", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error start activity intent ", e);
        }
    }

    /**
     * Each call starts a new thread; refreshInventoryInfo is what limits the check to once.
     */
    @Override
    public void startRequestIabInventoryTask() {
        Runnable iabInventoryRequestRunnable = this::requestIabInventory;
        new Thread(iabInventoryRequestRunnable).start();
    }

    /**
     * Does nothing while a timer exists. Ticks start at once and repeat every 100 ms on the
     * timer's thread; each tick is handed to SettingsManager.postCallback, which passes its
     * registered callbacks to serviceTimerTick, and is skipped while SettingsManager is gone.
     */
    public void startTimer() {
        if (serviceTimer != null) {
            return;
        }
        serviceTimer = new Timer();
        serviceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SettingsManager wpAppState = SettingsManager.peekInstance();
                if (wpAppState != null) {
                    wpAppState.postCallback(new SettingsManager.CallbackAction() {
                        @Override
                        public void onLauncherReady(SettingsManager.LauncherCallbacks rendererCallbacks) {
                            if (rendererCallbacks != null) {
                                rendererCallbacks.serviceTimerTick();
                            }
                        }
                    });
                }
            }
        }, 0, 100);
    }

    /**
     * Safe to call repeatedly; a cancelled timer cannot be restarted, so the field is cleared and
     * startTimer builds a new one.
     */
    public void stopTimer() {
        if (serviceTimer != null) {
            serviceTimer.cancel();
            serviceTimer = null;
        }
    }

    /**
     * Undoes each registration from registerListeners and clears the field so a later
     * registerListeners call starts fresh; the alarm and badge receivers are included.
     */
    public void unregisterListeners() {
        if (prefChangeHandler != null) {
            settings.unregisterOnSharedPreferenceChangeListener(prefChangeHandler);
            prefChangeHandler = null;
        }
        if (appListenerReceiver != null) {
            appContext.unregisterReceiver(appListenerReceiver);
            appListenerReceiver = null;
        }
        if (sdCardAvailableReceiver != null) {
            appContext.unregisterReceiver(sdCardAvailableReceiver);
            sdCardAvailableReceiver = null;
        }
        if (alarmListenerReceiver != null) {
            appContext.unregisterReceiver(alarmListenerReceiver);
            alarmListenerReceiver = null;
        }
        if (badgeCountsReceiver != null) {
            appContext.unregisterReceiver(badgeCountsReceiver);
            badgeCountsReceiver = null;
        }
    }

    /**
     * Forces a weather refresh now instead of waiting for the update period.
     */
    @Override
    public void updateWeatherNow() {
        if (wpRenderer != null) {
            wpRenderer.requestForcedWeatherUpdate();
        }
    }

    /**
     * The renderer is told isWallpaper as given, while the badge list receives its inverse as
     * isVisibleInMenu.
     */
    public void updateWpBadges(String pkg, String activity, int numValue, boolean isWallpaper) {
        if (wpRenderer != null) {
            wpRenderer.updateButtonCounters(pkg, activity, numValue, isWallpaper);
        }
        updateWpBadgeInfos(pkg, activity, numValue, !isWallpaper);
    }

    /**
     * Replaces a slot's folder with the given component names; nothing happens without
     * SettingsManager or its folder database.
     */
    public void updateWpFolder(int slotIndex, ArrayList<String> componentNames) {
        SettingsManager wpAppState = SettingsManager.peekInstance();
        if (wpAppState == null) {
            return;
        }
        FoldersDbHelper foldersDbHelper = wpAppState.getFoldersDbHelper();
        if (foldersDbHelper == null) {
            return;
        }
        foldersDbHelper.updateFromList(appContext, slotIndex, componentNames);
    }

    /**
     * Applies each changed pref to wpRenderer immediately, or to the holder's own flags, so
     * settings screens need no direct link to the renderer.
     */
    private class PreferenceChangeHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Context context;

        PreferenceChangeHandler(Context context) {
            this.context = context;
        }

        /**
         * Every handled key returns right away except movableBackground, which breaks out of the
         * switch; unknown keys are ignored. String-typed numeric prefs are parsed with
         * Integer.parseInt, so a non-numeric value would throw here.
         */
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
            int code;
            boolean is24HourFormat;
            boolean isShowSeconds;
            if (key == null) return;
            switch (key) {
                case "textColorCode":
                    if (wpRenderer != null) {
                        // Stored as a string; the renderer is updated and redrawn only when the
                        // parsed code differs from its current one.
                        code = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(7)));
                        if (code != wpRenderer.getTextColorCode()) {
                            wpRenderer.setTextColorCode(code);
                            wpRenderer.requestRedraw();
                        }
                    }
                    return;
                case "buttonsVisible234":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsVisible234(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "buttonsVisible01":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsVisible01(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "buttonsVisible789":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsVisible789(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "foldersButtonsVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setFoldersButtonsVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "buttonsAlbumAdjustment":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsAlbumAdjustment(sharedPreferences.getInt(key, 0));
                    }
                    return;
                case "buttonsLine1Adjustment":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsLine1Adjustment(sharedPreferences.getInt(key, 0));
                    }
                    return;
                case "buttonsLine2Adjustment":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsLine2Adjustment(sharedPreferences.getInt(key, 0));
                    }
                    return;
                case "buttonsLine3Adjustment":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsLine3Adjustment(sharedPreferences.getInt(key, 0));
                    }
                    return;
                case "starsVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setStarsVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "dimCloudsInt":
                    if (wpRenderer != null) {
                        // Stored as a string and parsed; 0 is used when the key is missing.
                        wpRenderer.setDimClouds(Integer.parseInt(sharedPreferences.getString(key, String.valueOf(0))));
                    }
                    return;
                case "weatherConditionsVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setWeatherConditionsVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "weatherAnimationVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setWeatherAnimationVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "customMainScreen":
                    if (wpRenderer != null) {
                        wpRenderer.setCustomMainScreen(Integer.parseInt(sharedPreferences.getString(key, "0")));
                    }
                    return;
                // Only the holder's flag changes; readers of isFlaresEnabled see it on their next
                // call.
                case "flares":
                    flaresEnabled = (sharedPreferences.getBoolean(key, true));
                    return;
                case "shadows":
                    if (wpRenderer != null) {
                        wpRenderer.setShadowsEnabled(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "showStartEffect":
                    if (wpRenderer != null) {
                        wpRenderer.setShowOpenEffect(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                // Only the flag changes; sensors are registered or removed on the next visibility
                // change according to it.
                case "movableBackground":
                    movableBackgroundEnabled = (sharedPreferences.getBoolean(key, true));
                    break;
                case "clockVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setClockVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "clockAdjustment":
                    if (wpRenderer != null) {
                        wpRenderer.setClockAdjustment();
                    }
                    return;
                case "clockFormat":
                    // The alarm text is rebuilt first because its format depends on the renderer's
                    // current 24-hour setting.
                    receiveNextAlarm();
                    if (wpRenderer != null) {
                        // Starting value: any code other than "0" means 24-hour, and "0" follows
                        // the system setting; with the default "1" this gives 24-hour with
                        // seconds.
                        is24HourFormat = !"0".equals(sharedPreferences.getString(key, "1")) || DateFormat.is24HourFormat(appContext);
                        isShowSeconds = true;
                        // Codes: 0 follows the system's 12- or 24-hour setting with seconds, 2
                        // means 12-hour with seconds, 3 means 24-hour without seconds, 4 means
                        // 12-hour without seconds, and any other value means 24-hour with seconds.
                        code = Integer.parseInt(sharedPreferences.getString(key, "1"));
                        // Codes 2 to 4 override the starting values; for example code 4 clears
                        // both flags whatever the system setting is.
                        switch (code) {
                            case 2:
                                is24HourFormat = false;
                                break;
                            case 3:
                                isShowSeconds = false;
                                break;
                            case 4:
                                is24HourFormat = false;
                                isShowSeconds = false;
                                break;
                            default:
                                break;
                        }
                        wpRenderer.setTimeFormat24h(is24HourFormat);
                        wpRenderer.setSecondsVisible(isShowSeconds);
                    }
                    return;
                case "dateVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setDateVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "alarmVisible":
                    if (wpRenderer != null) {
                        wpRenderer.setAlarmVisible(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "fontWeight":
                    if (wpRenderer != null) {
                        wpRenderer.setFontWeight(Integer.parseInt(sharedPreferences.getString(key, String.valueOf(1))));
                    }
                    return;
                case "bigButtonsMode":
                    if (wpRenderer != null) {
                        wpRenderer.updateButtonsScale();
                    }
                    return;
                case "navbarPadding":
                    if (wpRenderer != null) {
                        wpRenderer.updateNavbarPadding();
                    }
                    return;
                case "buttonsVibrate":
                    if (wpRenderer != null) {
                        wpRenderer.setButtonsVibrate(sharedPreferences.getBoolean(key, true));
                    }
                    return;
                case "buttonsType":
                    if (wpRenderer != null) {
                        // Here code holds a button type, whose
                        // default is 602.
                        code = sharedPreferences.getInt(key, 602);
                        // Only a changed button type triggers a redraw.
                        if (code != wpRenderer.getButtonsType()) {
                            wpRenderer.setButtonsType(code);
                            wpRenderer.requestRedraw();
                        }
                    }
                    return;
                // Any change of this key clears the renderer's image cache, whatever the new value
                // is.
                case "textureCaching_pref":
                    if (wpRenderer != null) {
                        wpRenderer.clearImageCache();
                    }
                    return;
                case "weatherAutoUpdatePeriodString":
                    if (wpRenderer != null) {
                        // Stored as a string; 60 is used when the key is missing.
                        wpRenderer.setWeatherUpdatePeriod(Integer.parseInt(sharedPreferences.getString(key, "60")));
                    }
                    return;
                case "locationName":
                    if (wpRenderer != null) {
                        wpRenderer.requestForcedWeatherUpdate();
                    }
                    return;
                case "isTemperatureInC":
                    if (wpRenderer != null) {
                        // The unit change also forces a weather refresh so the displayed
                        // temperature uses the new unit.
                        wpRenderer.setTemperatureInC(sharedPreferences.getBoolean(key, true));
                        wpRenderer.requestForcedWeatherUpdate();
                    }
                    return;
                default:
                    break;
            }

        }
    }

    /**
     * Launcher side of the link. The holder calls these directly only when not in wallpaper mode;
     * in wallpaper mode the same requests, except showOfferDualModeDialog and setButtonsHeight, go
     * out as ipc_launcher_action broadcasts or, for the app list, as an activity start.
     */
    public interface LauncherCallbacks {
        void checkNavBarForSetPaddings(boolean hasNavBar);

        void gotoLauncherSettings();

        void onClickAllAppsButton(View view);

        void onClickButtonFolder(int buttonId, String title, ArrayList<String> componentNames, float touchX, float touchY);

        void onDestroy();

        boolean requestXOffsetToWP();

        void restart();

        void restoreDefaults();

        void sendAppBadgesToLauncher(String packageName, String activityName, int badgeCount);

        void setButtonsHeight();

        void setTextColorFromWP(int launcherTextColor, int themeCode, boolean launcherInvertedColor, boolean wallpaperInvertedColor);

        void showOfferDualModeDialog();
    }
}
