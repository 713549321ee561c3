package com.zalrevio.launcher.gestures;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.launcher.LauncherPreferences;

/**
 * Puts the device to sleep: locks the screen when the sleep device admin is active, else asks
 * the user to activate it (SleepDeviceAdminReceiver then turns double tap to sleep on).
 */
public class SleepTimeoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, SleepDeviceAdminReceiver.class);
        // lockNow needs an active device admin and throws SecurityException without one, so an
        // inactive admin sends the user to the activation screen instead.
        if (dpm.isAdminActive(admin)) {
            dpm.lockNow();
        } else {
            // SleepDeviceAdminReceiver.onEnabled checks this time
            LauncherPreferences.getPrefs(this).edit()
                    .putLong("doubleTapToSleepRequestTime", System.currentTimeMillis()).apply();
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            startActivity(intent);
        }
        // Both branches finish, so this activity never stays on screen; the admin activation
        // screen runs as its own activity.
        finish();
    }
}
