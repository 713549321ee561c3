/*
 * Builds the buttons settings screen from an XML resource and wires its entries to the hosting
 * WPPreferencesActivity. onCreatePreferences fetches the activity's shared click listener and the
 * stored preferences. It then shows each button's saved text, or the activity's default title, and
 * the vibration level as summaries, and finally reads the launch Intent. When the Intent asks for
 * it, the fragment opens a button's text dialog at once and then calls the activity's
 * restoreFragments. Dialogs go through CustomDialogPreference first and fall back to the standard
 * handling.
 */
package com.zalrevio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class WPPreferencesButtonsFragment extends PreferenceFragmentCompat {

    private final String TAG = "WPPrefButtonsFragment";
    private SharedPreferences settings;
    private Preference.OnPreferenceClickListener onPreferenceClickListener;
    private WPPreferencesActivity wpPreferencesActivity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each early return below leaves the screen partly wired, because the listeners and
        // summaries set later are simply skipped.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "onSharedPreferenceChanged: activity is null");
            return;
        }
        try {
            // Any failure loading the resource stops setup, since none of the keys looked up below
            // would exist.
            setPreferencesFromResource(XmlIds.buttonsPreferences, rootKey);
        } catch (Exception e) {
            Log.e(TAG, "onCreate: unable to open XML, return", e);
            return;
        }
        // Without the hosting WPPreferencesActivity there is no shared listener and no list of
        // default titles, so setup stops here.
        wpPreferencesActivity = WPPreferencesActivity.fromContext(activity);
        if (wpPreferencesActivity == null) {
            Log.w(TAG, "wtf??? preference activity is null");
            return;
        }
        // Clicks on the appearance entry, the adjustment entry and every button text entry all go
        // to this one listener, which the activity owns.
        onPreferenceClickListener = wpPreferencesActivity.getPreferenceClickListener();
        settings = SettingsManager.getPrefs();
        if (settings == null)
            return;

        Preference appearancePreference = getPreferenceManager().findPreference("buttonsAppearance");
        if (appearancePreference != null)
            appearancePreference.setOnPreferenceClickListener(onPreferenceClickListener);
        Preference adjustmentPreference = getPreferenceManager().findPreference("buttonsAdjustment");
        if (adjustmentPreference != null)
            adjustmentPreference.setOnPreferenceClickListener(onPreferenceClickListener);

        // Assumes keys buttonText0 to buttonText9 and that getButtonTitles() has at least 10
        // entries, otherwise indexing throws.
        for (int i = 0; i < 10; i++) {
            String buttonPref = "buttonText" + i;
            Preference textPreference = getPreferenceManager().findPreference(buttonPref);
            if (textPreference != null) {
                // The summary shows the saved text for buttonTextN, or the activity's default
                // title at index N when nothing is saved. For i = 3 with no stored value, it shows
                // getButtonTitles()[3].
                textPreference.setSummary(settings.getString(buttonPref, wpPreferencesActivity.getButtonTitles()[i]));
                textPreference.setOnPreferenceClickListener(onPreferenceClickListener);
            }
        }
        Preference vibrationPref = getPreferenceManager().findPreference("vibrationIntensity");
        if (vibrationPref != null) {
            // The stored value is zero-based and is shown one higher, so the default of 39 appears
            // as "40".
            vibrationPref.setSummary(Integer.toString(settings.getInt("vibrationIntensity", 39)+1));
            // The field initializer runs when the fragment is constructed, so this listener is
            // already set by the time onCreatePreferences runs.
            vibrationPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
        Intent startingIntent = activity.getIntent();
        Bundle extras = startingIntent.getExtras();
        if (extras == null)
            return;
        // Both flags read the same button number from s1010, which is 0 if the extra is absent. If
        // both flags are true, the dialog is requested twice. Each branch calls
        // setKeepLoaderAlive(false) and sets its activity flag before the dialog opens.
        if (extras.getBoolean("s108", false)) {
            wpPreferencesActivity.setKeepLoaderAlive(false);
            int button = extras.getInt("s1010");
            wpPreferencesActivity.setButtonsHeightChanged(true);
            performButtonAssignPreferenceClick(button);
        }
        if (extras.getBoolean("s109", false)) {
            wpPreferencesActivity.setKeepLoaderAlive(false);
            int button = extras.getInt("s1010");
            wpPreferencesActivity.setAssessmentRequested(true);
            performButtonAssignPreferenceClick(button);
        }
    }

    /**
     * Only vibrationIntensity is accepted. Returning false for any other key tells the preference
     * framework to discard the new value.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "onPreferenceChange: activity is null");
                return false;
            }

            switch (preference.getKey()) {
                case "vibrationIntensity" -> {
                    // Adds the same +1 as the initial summary, so a new stored value of 39 shows
                    // "40" and vibrates at 40. A value that is not numeric throws
                    // NumberFormatException.
                    int value = Integer.parseInt(newValue.toString())+1;
                    preference.setSummary(Integer.toString(value));
                    WallpaperUtils.vibrate(activity, value);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
    };

    private void performButtonAssignPreferenceClick(int button) {
        // findPreference can return null for an unknown button number, and
        // onDisplayPreferenceDialog would then throw on preference.getKey().
        onDisplayPreferenceDialog(findPreference("buttonText" + button));
        // Runs straight after the dialog request, using the activity reference kept from
        // onCreatePreferences.
        wpPreferencesActivity.restoreFragments();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // When CustomDialogPreference returns true, it has handled the preference; otherwise the
        // library's default dialog is shown.
        if (!CustomDialogPreference.showDialog(this, preference)) {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
