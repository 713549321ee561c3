package com.zalrevio.launcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;

/**
 * Small helpers of the launcher: preferences, unit conversion, restart and the sleep gesture.
 */
public class LauncherUtils {

    // The built-in third stylized icon set is drawn at 0.7 of the icon size; true would use 0.85.
    public static final boolean LARGER_STYLIZED_ICONS = false;
    // The sleep gesture locks through the device admin, which needs no write-settings permission.
    public static final boolean CHECK_WRITE_SETTINGS = false;

    public static SharedPreferences getPrefs(Context context) {
        // Uses the application context, so every caller gets the same file and no activity is kept
        // alive.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences getDevicePrefs(Context context) {
        // A separate private file, apart from the default preferences.
        return context.getSharedPreferences("com.zalrevio.launcher.device.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Drops cached icons so the package's icons are loaded again.
     */
    public static void refreshPackageIcons(Context context, UserHandle user, String packageName) {
        // Clears every cached icon, whatever the user and package.
        LauncherAppState.getInstance().getIconCache().clear();
    }

    /**
     * Starts the launcher again in a second, for after the process has been killed.
     */
    public static void scheduleRestart(Context context) {
        Intent intent = new Intent(context, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CANCEL_CURRENT replaces an earlier pending restart. Android 12 and later require a
        // mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so if asleep the start waits until it wakes.
        // 1000 ms means one second from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
    }

    public static float pxToDp(int px, DisplayMetrics dm) {
        // For example, 300 px at density 2.0 gives 150 dp.
        return px / dm.density;
    }

    public static int dpToPx(float dp, DisplayMetrics dm) {
        // Rounds to the nearest pixel: 10.4 dp at density 1.5 is 15.6 px, giving 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm));
    }

    /**
     * The chosen grid code: 0 keeps the device profile, 20 to 101 pick rows and columns.
     */
    public static int getGridSizePreference(Context context) {
        // Stored as a string. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(getPrefs(context).getString("pref_gridSize", "0"));
    }

    public static void requestWriteSettingsPermission(Launcher launcher) {
        // The package: URI opens this app's own page.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + launcher.getPackageName()));
        launcher.startActivity(intent);
    }

    /**
     * The screen can be locked only on devices that support device admins.
     */
    public static boolean canPerformSleepAction(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
    }
}
