package com.zalrevio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

public class ButtonsAdjustmentActivity extends Activity {

    private ViewGroup buttonAdjustmentContainer;
    private boolean portrait;
    /**
     * Current offsets, updated on every picker change and sent at once; they reach preferences
     * only when OK is pressed.
     */
    private int line1Adjustment;
    private int line2Adjustment;
    private int albumAdjustment;
    /**
     * Last approved offsets: the starting values from the intent, replaced on OK; Cancel and
     * onPause send these back.
     */
    private int savedLine1Adjustment;
    private int savedLine2Adjustment;
    private int savedAlbumAdjustment;

    private String logTag = "ButtonAdjActivity";

    /**
     * Each sender builds an intent with a true boolean extra marking the request and a second
     * extra carrying its value. A failing startService is only logged, so the screen stays open
     * even if the service cannot be started.
     */
    private void setAdjusting(boolean adjusting) {
        Intent service = new Intent(this, WPService.class);
        service.putExtra("s69", true);
        service.putExtra("s70", adjusting);
        try {
            startService(service);
        } catch (Exception e) {
            Log.e(logTag, "Error startService: ", e);
        }
    }

    private void sendAlbumAdjustment(int adjustment) {
        Intent service = new Intent(this, WPService.class);
        service.putExtra("s76", true);
        service.putExtra("s77", adjustment);
        try {
            startService(service);
        } catch (Exception e) {
            Log.e(logTag, "Error startService: ", e);
        }
    }

    private void sendLine1Adjustment(int adjustment) {
        Intent service = new Intent(this, WPService.class);
        service.putExtra("s72", true);
        service.putExtra("s73", adjustment);
        try {
            startService(service);
        } catch (Exception e) {
            Log.e(logTag, "Error startService: ", e);
        }
    }

    private void sendLine2Adjustment(int adjustment) {
        Intent service = new Intent(this, WPService.class);
        service.putExtra("s74", true);
        service.putExtra("s75", adjustment);
        try {
            startService(service);
        } catch (Exception e) {
            Log.e(logTag, "Error startService: ", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_buttons_adjustment);

        Intent intent = getIntent();
        // The "isFullVersion" extra chooses the layout, and when it is absent the two-line
        // portrait mode is used; missing offset extras default to 0.
        portrait = intent.getBooleanExtra("isFullVersion", true);
        line1Adjustment = getIntent().getIntExtra("s73", 0);
        line2Adjustment = getIntent().getIntExtra("s75", 0);
        albumAdjustment = getIntent().getIntExtra("s77", 0);

        // Switched on once per creation; onPause and onDestroy both switch it off.
        setAdjusting(true);
        buttonAdjustmentContainer = (ViewGroup)findViewById(R.id.activity_button_adjustment);

        // Portrait adjusts two lines, landscape one album offset; the saved copies are the
        // values Cancel and leaving restore.
        if (portrait) {
            savedLine1Adjustment = line1Adjustment;
            savedLine2Adjustment = line2Adjustment;
            getLayoutInflater().inflate(R.layout.buttons_adjusting_portrait_layout, buttonAdjustmentContainer, true);

            final NumberPicker np1 = (NumberPicker) findViewById(R.id.numberPicker1Vertical);
            final NumberPicker np2 = (NumberPicker) findViewById(R.id.numberPicker2Vertical);

            np1.setMinValue(140);
            np1.setMaxValue(1000);
            np2.setMinValue(140);
            np2.setMaxValue(1000);
            np1.setValue(-savedLine1Adjustment + 280);
            np2.setValue(-savedLine2Adjustment + 500);
            np1.setWrapSelectorWheel(false);
            np2.setWrapSelectorWheel(false);
            np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // This is the inverse of the mapping used for setValue, so the initial picker
                    // value reads back as the starting offset. Each step is sent immediately as a
                    // preview.
                    line1Adjustment = -newVal + 280;
                    sendLine1Adjustment(line1Adjustment);
                }
            });

            np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    line2Adjustment = -newVal + 500;
                    sendLine2Adjustment(line2Adjustment);
                }
            });

        } else {
            savedAlbumAdjustment = albumAdjustment;
            getLayoutInflater().inflate(R.layout.buttons_adjusting_album_layout, buttonAdjustmentContainer, true);

            final NumberPicker np1 = (NumberPicker) findViewById(R.id.numberPicker1Vertical);

            // The album range starts at 0, so with the 280 centre its offsets run from 280 down to
            // -720.
            np1.setMinValue(0);
            np1.setMaxValue(1000);
            np1.setValue(-savedAlbumAdjustment + 280);
            np1.setWrapSelectorWheel(false);
            np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    albumAdjustment = -newVal + 280;
                    sendAlbumAdjustment(albumAdjustment);
                }
            });
        }

        Button okButton = (Button)findViewById(R.id.ok_button);
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onDestroy() {
        setAdjusting(false);
        super.onDestroy();
    }

    // Leaving the screen restores the last saved positions and closes it
    @Override
    protected void onPause() {
        if (portrait) {
            sendLine1Adjustment(savedLine1Adjustment);
            sendLine2Adjustment(savedLine2Adjustment);
        } else {
            sendAlbumAdjustment(savedAlbumAdjustment);
        }
        setAdjusting(false);
        SettingsHelper.onActivityPaused(this);
        // Any pause ends the activity, so the next opening runs onCreate again with fresh extras.
        finishAndRemoveTask();
        super.onPause();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok_button:
                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    final SharedPreferences.Editor editor = settings.edit();

                    if (portrait) {
                        // The saved copies must be updated before finishing, because
                        // finishAndRemoveTask leads to onPause. onPause resends the saved values
                        // and would otherwise undo the approved offsets.
                        savedLine1Adjustment = line1Adjustment;
                        savedLine2Adjustment = line2Adjustment;
                        editor.putInt("buttonsLine1Adjustment", line1Adjustment);
                        editor.putInt("buttonsLine2Adjustment", line2Adjustment);
                    } else {
                        savedAlbumAdjustment = albumAdjustment;
                        editor.putInt("buttonsAlbumAdjustment", albumAdjustment);
                    }
                    // apply writes asynchronously, so the activity can finish without waiting for
                    // the write.
                    editor.apply();
                    break;
                case R.id.cancel_button:
                    if (portrait) {
                        // Cancel resends the saved values, and onPause sends them once more as the
                        // activity finishes.
                        sendLine1Adjustment(savedLine1Adjustment);
                        sendLine2Adjustment(savedLine2Adjustment);
                    } else {
                        sendAlbumAdjustment(savedAlbumAdjustment);
                    }
                    break;
                default:
                    // Clicks from any other view return here without closing the screen.
                    return;
            }
            finishAndRemoveTask();
        }
    };
}
