package com.zalrevio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

/**
 * The main settings screen (general preferences). The clock and weather screens use this class
 * too: their entries open it with the extra "screen" set to "clock" or "weather".
 */
public class WPPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WPPreferencesFragment";
    private static final String[] CLICK_KEYS = {
            "saveLogs", "sendLogs", "restart", "purchaseFull", "updateWeatherNow",
            "gotoLauncherSettings", "pref_grantPermissions", "tellAbout", "fontWeight",
            "textColorCode"};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String screen = getArguments() == null ? null : getArguments().getString("screen");
        int xml = "clock".equals(screen) ? PreferenceXmlIds.clockPreferences
                : "weather".equals(screen) ? PreferenceXmlIds.weatherPreferences
                : PreferenceXmlIds.generalPreferences;
        setPreferencesFromResource(xml, rootKey);
        WPPreferencesActivity activity = WPPreferencesActivity.fromContext(getActivity());
        if (activity == null) {
            Log.w(TAG, "preference activity is null");
            return;
        }
        for (String key : CLICK_KEYS) {
            Preference preference = findPreference(key);
            if (preference != null)
                preference.setOnPreferenceClickListener(activity.getPreferenceClickListener());
        }
    }

    /**
     * Shows a value that was stored elsewhere (the activity forwards isTemperatureInC and
     * vibrationIntensity) on this screen's entry for that key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = key == null ? null : findPreference(key);
        if (preference instanceof TwoStatePreference)
            ((TwoStatePreference) preference).setChecked(sharedPreferences.getBoolean(key, true));
        else if (preference instanceof SeekBarPreference)
            ((SeekBarPreference) preference).setValue(sharedPreferences.getInt(key, 39));
    }

    /** Appends the store price, e.g. " (1,99 €)", to the purchase entry's title once. */
    public void fillFullVersionPriceToPreferenceScreen(String priceSuffix) {
        Preference purchase = findPreference("purchaseFull");
        if (purchase == null || priceSuffix == null || priceSuffix.isEmpty()) return;
        CharSequence title = purchase.getTitle();
        if (title != null && !title.toString().endsWith(priceSuffix))
            purchase.setTitle(title + priceSuffix);
    }

    /** Removes the donation entry, e.g. when the store cannot be reached. */
    public void removeHelpZalreVioPreference() {
        if (getPreferenceScreen() != null)
            getPreferenceScreen().removePreferenceRecursively("helpZalreVio");
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (!CustomDialogPreference.showDialog(this, preference)) {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
