/*
 * Shows a small popup for a launcher button with two tap targets: one opens the preferences for
 * that button, the other just closes the popup. The button id, colors, vertical position and
 * options come from intent extras, with a default for each missing key. onCreate then tints the
 * container and places it toward the button's side of the screen. Either target may refresh
 * settings first, depending on closeOnTap.
 */
package com.zalrevio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ButtonPopupActivity extends Activity {
    private String logTag = "ButtonPopupActivity";
    private int buttonId = 0;
    private int bottomMargin = 0;
    private int backgroundColor = Color.WHITE;
    private boolean closeOnTap = true;
    private boolean isDark;
    private FolderInfo folderInfo;

    /**
     * Tap target wired from the layout. It leaves through openPreferences, which ends this
     * activity.
     */
    public void onClickField1(View view) {
        if (closeOnTap) {
            SettingsHelper.refreshSettings(getApplicationContext());
        }
        openPreferences();
    }

    /**
     * Other tap target, which closes the popup without further action.
     */
    public void onClickField2(View view) {
        if (closeOnTap) {
            SettingsHelper.refreshSettings(getApplicationContext());
        }
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_button_popup);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(logTag, "Error: intent extras doesn't presents");
            finishAndRemoveTask();
        } else {
            // Defaults apply per key: button 0, a white background, a y position of 100, refresh
            // on tap, and no dark theme.
            buttonId = extras.getInt("s1010", 0);
            backgroundColor = extras.getInt("s51", Color.WHITE);
            bottomMargin = extras.getInt("s111", 100);
            closeOnTap = extras.getBoolean("s50", true);
            isDark = extras.getBoolean("s116", false);
            folderInfo = extras.getParcelable("s105");
        }
        // && binds before ||, so a black background, or a white one with the dark flag, gets the
        // window style.
        if (backgroundColor == Color.BLACK || backgroundColor == Color.WHITE && isDark){
            SettingsHelper.applyWindowStyle(getWindow());
        }

        LinearLayout linearLayout = findViewById(R.id.container);
        linearLayout.setClipToOutline(true);
        int bgColorRes;
        // Both API branches pick the same color resource. Older versions replace the background,
        // and newer ones tint it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (backgroundColor != Color.WHITE) {
                bgColorRes = R.color.littlelittletransparent_white;
            } else {
                bgColorRes = R.color.popupColorPrimaryDark;
            }
            linearLayout.setBackground(ContextCompat.getDrawable(this, bgColorRes));
        } else {
            if (backgroundColor != Color.WHITE) {
                bgColorRes = R.color.littlelittletransparent_white;
            } else {
                bgColorRes = R.color.popupColorPrimaryDark;
            }
            linearLayout.setBackgroundTintList(ContextCompat.getColorStateList(this, bgColorRes));
        }
        TextView textView1 = findViewById(R.id.textView1);
        // Text is white on the white-background variant, which uses the dark popup color, and
        // black otherwise.
        int color = backgroundColor != Color.WHITE ? Color.BLACK : Color.WHITE;
        textView1.setTextColor(color);
        // Placement is skipped in multi-window mode on API 24+, which leaves the XML layout in
        // place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || !isInMultiWindowMode()) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.folder_margins);
            layoutParams.setMargins(margin, margin, margin, margin);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            // The bottom margin is the screen height minus the bottomMargin extra, so that extra
            // acts as a y position from the top. For example, height 2000 and extra 1700 leave 300
            // px below the popup.
            int height = getResources().getDisplayMetrics().heightPixels;
            if (isPortrait) {
                // In portrait, buttons 0 and 2 go to the start side and 1 and 4 to the end. Any
                // other id stays centered horizontally.
                if (buttonId == 0 || buttonId == 2) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                } else if (buttonId == 1 || buttonId == 4) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                // In portrait the popup is always anchored to the bottom. In landscape only buttons
                // below 5 are anchored; the others stay centered.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - bottomMargin;
            } else {
                // In landscape, buttons 0 and 1 go to the start and 3 and 4 to the end, while 2
                // stays centered.
                if (buttonId < 2) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                } else if (buttonId == 3 || buttonId == 4) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                if (buttonId < 5) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.bottomMargin = height - bottomMargin;
                }
            }
            linearLayout.setLayoutParams(layoutParams);
        }
        this.setFinishOnTouchOutside(true);
    }

    /**
     * Opens WPPreferencesActivity for this button with a button flag, the button id and
     * folderInfo. It is started from the application context, hence NEW_TASK, after this popup is
     * finished.
     */
    private void openPreferences() {
        Intent intent = new Intent(getApplicationContext(), WPPreferencesActivity.class);
        intent.putExtra("s108", true);
        intent.putExtra("s1010", buttonId);
        intent.putExtra("s105", folderInfo);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        finishAndRemoveTask();
        getApplicationContext().startActivity(intent);
    }
}
