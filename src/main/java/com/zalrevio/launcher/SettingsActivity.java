package com.zalrevio.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.WPPreferencesActivity;

/**
 * The launcher's settings: opens the app's main settings screen afresh, for example after the
 * sleep admin was granted (extra refresh_settings_activity).
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WPPreferencesActivity.class);
        intent.putExtra("s101", true);
        if (getIntent().getBooleanExtra("refresh_settings_activity", false)) {
            // CLEAR_TOP clears an existing settings screen and whatever lies above it, so a new
            // one replaces it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Finishes at once, because this activity only forwards.
        finish();
    }
}
