/*
 * Keeps the double-tap-to-sleep preferences in step with whether this device admin is active.
 * Disabling the admin clears both the permission flag and the user setting. Enabling always sets
 * the permission flag; if the grant follows a stored request time closely, it also switches the
 * setting on and reopens the settings screen. Each write uses commit, so it is stored before the
 * callback returns.
 */
package com.zalrevio.launcher.gestures;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalrevio.launcher.LauncherPreferences;
import com.zalrevio.launcher.R;
import com.zalrevio.launcher.SettingsActivity;

public class SleepDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The returned text is shown to the user as a warning when they try to deactivate this
        // admin.
        return context.getString(R.string.double_tap_to_sleep_admin_warning);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onDisabled(Context context, Intent intent) {
        // Both keys are cleared so the setting cannot stay on without the admin rights it depends
        // on.
        LauncherPreferences.getPrefs(context).edit()
            .putBoolean("doubleTapToSleepAllowed", false)
            .putBoolean("pref_doubleTapToSleep", false)
            .commit();
        super.onDisabled(context, intent);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onEnabled(Context context, Intent intent) {
        SharedPreferences prefs = LauncherPreferences.getPrefs(context);

        // If we're enabling a device admin within 40 seconds of requesting it,
        // then we're enabling the admin for double tap to sleep...
        if(System.currentTimeMillis() - LauncherPreferences.getPrefs(context).getLong("doubleTapToSleepRequestTime", 0) < 40000) {
            prefs.edit()
                .putBoolean("doubleTapToSleepAllowed", true)
                .putBoolean("pref_doubleTapToSleep", true)
                .commit();
            // Starting an activity from a receiver context outside an activity needs
            // FLAG_ACTIVITY_NEW_TASK; any failure here is caught and only logged.
            Intent i = new Intent(context.getApplicationContext(), SettingsActivity.class);
            i.putExtra("refresh_settings_activity", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                context.startActivity(i);
            } catch(Exception e) {
                Log.e("SleepDeviceAdminReceiv.", "Error start activity: " + e);
            }
        } else {
            // Outside the window only the permission flag changes, and pref_doubleTapToSleep keeps
            // its current value.
            prefs.edit().putBoolean("doubleTapToSleepAllowed", true).commit();
        }
        super.onEnabled(context, intent);
    }
}
