package com.zalrevio.weather;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows the Play services location settings dialog: it starts the "resolution" PendingIntent
 * that WeatherLocationTask puts in its extras for a result, and closes once that result arrives.
 */
public class LocationResolutionActivity extends Activity {
    private static final int REQUEST_RESOLUTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the resolution dialog has already been started; starting it again would
        // show it twice.
        if (savedInstanceState != null) {
            return;
        }
        PendingIntent resolution = getIntent().getParcelableExtra("resolution");
        try {
            startIntentSenderForResult(resolution.getIntentSender(), REQUEST_RESOLUTION, null, 0, 0, 0);
        } catch (Exception e) {
            Log.e("LocationResolution", "Unable to start the location settings resolution", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whether accepted or not, closes the activity; the outcome is not read here.
        finish();
    }
}
