/*
 * Runs the home screen as a full-screen GLSurfaceView drawn by a renderer from the shared
 * WPRendererHolder, and acts on what the holder or renderer asks for. Requests arrive two ways: as
 * LauncherCallbacks calls once this activity is registered, and as ipc_launcher_action broadcasts
 * whose boolean flag picks the same handler. Taps go to the holder, while long presses are matched
 * against the holder's button rectangles to open a popup. Renderer data carried by the broadcasts
 * is kept in rendererState, which the getters near the end read back, with fixed defaults until a
 * broadcast has carried a value.
 */
package com.zalrevio.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrevio.AppsFolderActivity;
import com.zalrevio.ButtonPopupActivity;
import com.zalrevio.FolderInfo;
import com.zalrevio.FolderVariables;
import com.zalrevio.SettingsManager;
import com.zalrevio.WPPreferencesActivity;
import com.zalrevio.WPRenderer;
import com.zalrevio.WPRendererHolder;
import com.zalrevio.WallpaperUtils;
import com.zalrevio.launcher.allapps.AppInfoComparator;

import app.gesture.GestureTouchController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen: shows the wallpaper scene full screen, passes taps and long presses to the
 * renderer holder, and opens what the holder asks for (folders, all apps, button popups,
 * the buttons-height dialog, settings).
 */
public class Launcher extends Activity implements WPRendererHolder.LauncherCallbacks {
    private static final String TAG = "Launcher";

    /**
     * Shared holder from onCreate; touches, button bounds, offsets, badge lists and saved lines
     * all go through it.
     */
    private WPRendererHolder holder;
    private WPRenderer renderer;
    /**
     * Created in onCreate and paused and resumed with the activity, since GLSurfaceView needs
     * those calls to stop and restart its render thread.
     */
    private GLSurfaceView glView;
    private GestureDetector gestureDetector;
    private GestureTouchController gestureTouchController;
    // Last values sent by the renderer with the ipc_launcher_action broadcasts (tap areas, clock
    // box, screen size and visibility flags), under the broadcasts' own keys
    private final Bundle rendererState = new Bundle();
    /**
     * Passed to the button popup and the folder screen; white until a setTextColorFromWP request
     * replaces it.
     */
    private int textColor = Color.WHITE;

    /**
     * Only the first true flag in this chain is handled, so an intent that sets several runs a
     * single branch; the four renderer-state flags share the last one.
     */
    private final BroadcastReceiver ipcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("checkNavBarForSetPaddings", false)) {
                // A missing hasNavBar extra counts as having a navigation bar, matching the
                // hasNavBar getter's default.
                checkNavBarForSetPaddings(intent.getBooleanExtra("hasNavBar", true));
            } else if (intent.getBooleanExtra("destroy", false)) {
                finish();
            } else if (intent.getBooleanExtra("gotoLauncherSettings", false)) {
                gotoLauncherSettings();
            } else if (intent.getBooleanExtra("onClickButtonFolder", false)) {
                onClickButtonFolder(intent.getIntExtra("buttonId", 0), intent.getStringExtra("title"),
                        intent.getStringArrayListExtra("componentNames"),
                        intent.getFloatExtra("touchX", 0), intent.getFloatExtra("touchY", 0));
            } else if (intent.getBooleanExtra("restart", false)) {
                restart();
            } else if (intent.getBooleanExtra("restoreDefaults", false)) {
                restoreDefaults();
            } else if (intent.getBooleanExtra("sendAppBadgesToLauncher", false)) {
                sendAppBadgesToLauncher(intent.getStringExtra("callingPackageName"),
                        intent.getStringExtra("callingActivityName"), intent.getIntExtra("badgeCount", 0));
            } else if (intent.getBooleanExtra("setTextColorFromWP", false)) {
                setTextColorFromWP(intent.getIntExtra("launcherTextColor", Color.WHITE), intent.getIntExtra("themeCode", 0),
                        intent.getBooleanExtra("launcherInvertedColor", false),
                        intent.getBooleanExtra("wallpaperInvertedColor", false));
            } else if (intent.getBooleanExtra("requestXOffsetToWP", false)) {
                requestXOffsetToWP();
            } else if (intent.getBooleanExtra("buttonsVisibility", false) || intent.getBooleanExtra("buttonsTapArea", false)
                    || intent.getBooleanExtra("setClockAdjustmentFromSettings", false) || intent.getBooleanExtra("setButtonsHeight", false)) {
                // Copies every extra, the flag itself included: keys in this broadcast replace
                // older values, and keys it lacks keep what an earlier broadcast stored.
                rendererState.putAll(intent.getExtras());
                // The dialog opens only after the state is stored, so it reads the values this
                // same broadcast carried.
                if (intent.getBooleanExtra("setButtonsHeight", false)) {
                    showButtonsHeightDialog();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        holder = WPRendererHolder.getInstance(this, false);
        glView = new GLSurfaceView(this);
        // The ES 2 context has to be requested before setRenderer, which GLSurfaceView enforces.
        glView.setEGLContextClientVersion(2);
        renderer = holder.getNewRenderer(glView, this, true, false);
        glView.setRenderer(renderer);
        setContentView(glView);
        // From here on the holder's LauncherCallbacks calls reach this activity, alongside the
        // broadcasts handled by ipcReceiver.
        WPRendererHolder.registerLauncherCallbacks(this);
        gestureTouchController = new GestureTouchController(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Screen-absolute coordinates, the same space in which onButtonLongPress compares
                // against the holder's button bounds.
                holder.onTouch(e.getRawX(), e.getRawY(), true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onButtonLongPress(e.getRawX(), e.getRawY());
            }
        });
        // Not exported and limited to senders holding the internal broadcast permission; it stays
        // registered until onDestroy.
        ContextCompat.registerReceiver(this, ipcReceiver, new IntentFilter("ipc_launcher_action"),
                "com.zalrevio.permission.INTERNAL_BROADCAST", null, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Extras are read here and in onNewIntent, so a launch that reaches an already running
        // instance still acts on them.
        handleStartExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleStartExtras(intent);
    }

    private void handleStartExtras(Intent intent) {
        // Opens the system home settings only when asked and this app is not yet the default; a
        // device without that screen just gets a log entry.
        if (intent.getBooleanExtra("offerToSetMyLauncherAsDefaultIfNeed", false) && !WallpaperUtils.isDefaultLauncher(this)) {
            try {
                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No home settings screen", e);
            }
        }
        if (intent.getBooleanExtra("onClickAllAppsButton", false)) {
            onClickAllAppsButton(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view resumes before the holder hears the launcher is visible; onPause runs the same
        // steps in reverse, telling the holder first.
        glView.onResume();
        holder.onLauncherVisibilityChanged(true);
    }

    @Override
    protected void onPause() {
        holder.onLauncherVisibilityChanged(false);
        glView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(ipcReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event feeds the gesture controller and the tap and long-press detector first, and
        // normal dispatch still runs, so its result is what the system sees.
        gestureTouchController.filterTouch(ev);
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A long press on a button opens its popup (s1010: the button, s111: its top).
     */
    private void onButtonLongPress(float x, float y) {
        // Tap areas are recomputed first so the four arrays match the current layout; all four are
        // read by the same index i, one entry per button.
        holder.calculateButtonsTapArea();
        float[] xMin = holder.getButtonXMin();
        float[] xMax = holder.getButtonXMax();
        float[] yMin = holder.getButtonYMin();
        float[] yMax = holder.getButtonYMax();
        for (int i = 0; i < xMin.length; i++) {
            // Bounds are exclusive and the first match wins: with xMin[3]=100 and xMax[3]=200,
            // x=150 hits button 3 if its y range matches too, but x=100 hits none.
            if (x > xMin[i] && x < xMax[i] && y > yMin[i] && y < yMax[i]) {
                holder.onButtonLongClick();
                Intent intent = new Intent(this, ButtonPopupActivity.class);
                intent.putExtra("s1010", i);
                intent.putExtra("s111", (int) yMin[i]);
                intent.putExtra("s51", textColor);
                intent.putExtra("s116", isDarkTheme());
                intent.putExtra("s105", new FolderInfo());
                startActivity(intent);
                return;
            }
        }
    }

    private boolean isDarkTheme() {
        // True only when the system night mode is on; an undefined night mode counts as light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void checkNavBarForSetPaddings(boolean hasNavBar) {
        // Kept in the same bundle and under the same key that the hasNavBar getter reads.
        rendererState.putBoolean("hasNavBar", hasNavBar);
    }

    @Override
    public void gotoLauncherSettings() {
        Intent intent = new Intent(this, WPPreferencesActivity.class);
        intent.putExtra("s101", true);
        startActivity(intent);
    }

    /**
     * Lists the installed apps by label; a tap starts the app.
     */
    @Override
    public void onClickAllAppsButton(View view) {
        PackageManager pm = getPackageManager();
        // Reused when an item is tapped, with only the component added, so the started intent is
        // the one that found the app.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        // Every entry is tagged with this process's user handle.
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            apps.add(new AppInfo(info.loadLabel(pm), new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    Process.myUserHandle()));
        }
        Collections.sort(apps, new AppInfoComparator(this));
        // titles[i] and apps.get(i) share an index, so the tapped position which picks the app
        // without a lookup.
        CharSequence[] titles = new CharSequence[apps.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = apps.get(i).title;
        }
        new AlertDialog.Builder(this).setItems(titles, (dialog, which) -> {
            Intent intent = new Intent(main).setComponent(apps.get(which).componentName);
            // NEW_TASK starts the app in its own task, and RESET_TASK_IF_NEEDED resets an existing
            // task of that app when it is brought forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }).show();
    }

    @Override
    public void onClickButtonFolder(int buttonId, String title, ArrayList<String> componentNames, float touchX, float touchY) {
        // touchY is truncated to whole pixels, e.g. 812.7 becomes 812; textColor and the theme are
        // read at the moment of the click.
        FolderVariables folderVariables = new FolderVariables(buttonId, title, textColor, true, 1.0f, false,
                (int) touchY, isDarkTheme(), holder.getWpBadgeInfos());
        Intent intent = new Intent(this, AppsFolderActivity.class);
        intent.putExtra("s115", folderVariables);
        intent.putExtra("s105", new FolderInfo());
        startActivity(intent);
    }

    /**
     * This launcher has a single page, so the wallpaper gets the centred offsets.
     */
    @Override
    public boolean requestXOffsetToWP() {
        holder.onOffsetsChanged(0.5f, 0.5f);
        return true;
    }

    @Override
    public void restart() {
        // Rebuilds the activity, so onDestroy and onCreate run again and the receiver and
        // callbacks are registered anew.
        recreate();
    }

    /**
     * Drops the launcher's own settings (icon pack, grid size, double tap to sleep) and restarts.
     */
    @Override
    public void restoreDefaults() {
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // recreated activity already reads the defaults.
        LauncherUtils.getPrefs(this).edit().remove("pref_iconPackPackage").remove("pref_gridSize")
                .remove("pref_doubleTapToSleep").apply();
        recreate();
    }

    /**
     * Badges are drawn by the renderer and the folder popup, from the holder's list.
     */
    @Override
    public void sendAppBadgesToLauncher(String packageName, String activityName, int badgeCount) {
    }

    /**
     * Asks the renderer for the current lines, clock box and flags; they come back with the
     * setButtonsHeight broadcast, which opens the dialog.
     */
    @Override
    public void setButtonsHeight() {
        renderer.sendButtonsHeightToLauncher();
    }

    /**
     * Line 1 is the row of buttons 0 and 1, line 2 of buttons 2 to 4, line 3 of buttons 7 to 9;
     * each line is the bottom of its buttons' tap area.
     */
    private void showButtonsHeightDialog() {
        // Both arrays come from stored broadcast extras, so before any such broadcast, or with
        // fewer than ten entries in yMax, no dialog opens.
        float[] yMin = rendererState.getFloatArray("buttonYMin");
        float[] yMax = rendererState.getFloatArray("buttonYMax");
        if (yMin == null || yMax == null || yMax.length < 10) {
            return;
        }
        new ButtonsHeightDialog(this, (int) yMax[0], (int) yMax[2], (int) yMax[7], (int) (yMax[0] - yMin[0])).show();
    }

    @Override
    public void setTextColorFromWP(int launcherTextColor, int themeCode, boolean launcherInvertedColor, boolean wallpaperInvertedColor) {
        textColor = launcherTextColor;
    }

    @Override
    public void showOfferDualModeDialog() {
        // OK hands over to WallpaperUtils.offerLiveWallpaper; Cancel stores offerDualMode as
        // false.
        new AlertDialog.Builder(this).setMessage(R.string.launcher_offer_dual_mode)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> WallpaperUtils.offerLiveWallpaper(this))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> SettingsManager.putBooleanPref("offerDualMode", false))
                .show();
    }

    // Read by ButtonsHeightDialog: the clock box and the flags of the last setButtonsHeight broadcast

    public float getClockXPosition() {
        // Until a broadcast carries the clock box, the dialog sees x 0.5, y 0.6 and zoom 0.5.
        return rendererState.getFloat("xClockPosition", 0.5f);
    }

    public float getClockYPosition() {
        return rendererState.getFloat("yClockPosition", 0.6f);
    }

    public float getClockZoom() {
        return rendererState.getFloat("zoomClock", 0.5f);
    }

    public int getScreenWidth() {
        // Before any broadcast carries width or height, the holder's own size is used.
        return rendererState.getInt("width", holder.getWidth());
    }

    public int getScreenHeight() {
        return rendererState.getInt("height", holder.getHeight());
    }

    public boolean isTimeFormat24h() {
        return rendererState.getBoolean("isTimeFormat24h", true);
    }

    public boolean isSecondsVisible() {
        return rendererState.getBoolean("secondsVisible", true);
    }

    public boolean isDateVisible() {
        return rendererState.getBoolean("dateVisible", true);
    }

    public boolean isClockVisible() {
        return rendererState.getBoolean("clockVisible", true);
    }

    public boolean isButtonsVisible01() {
        return rendererState.getBoolean("buttonsVisible01", true);
    }

    public boolean isFoldersButtonsVisible() {
        return rendererState.getBoolean("foldersButtonsVisible", true);
    }

    public boolean isButtonsVisible234() {
        return rendererState.getBoolean("buttonsVisible234", true);
    }

    public boolean isButtonsVisible789() {
        return rendererState.getBoolean("buttonsVisible789", true);
    }

    public boolean isWeatherConditionsVisible() {
        return rendererState.getBoolean("weatherConditionsVisible", true);
    }

    public boolean hasNavBar() {
        return rendererState.getBoolean("hasNavBar", true);
    }

    public void putIntPreference(String key, int value) {
        SettingsManager.putIntPref(key, value);
    }

    public void saveButtonsLine(int line, int y) {
        // Goes straight to the holder; rendererState keeps the old buttonYMax until the renderer
        // sends a new broadcast.
        holder.setButtonsLine(line, y);
    }

    public void saveClockPosition(float xFraction, float yFraction, float scale) {
        holder.setClockPosition(xFraction, yFraction, scale);
    }
}
