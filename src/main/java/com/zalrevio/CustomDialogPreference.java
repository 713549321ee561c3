package com.zalrevio;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Base for preferences whose dialog fragment they build themselves through createDialogFragment().
 */
public abstract class CustomDialogPreference extends DialogPreference {
    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(hostActivity(context), attrs, defStyleAttr, defStyleRes);
    }
    public abstract androidx.fragment.app.DialogFragment createDialogFragment();

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(hostActivity(context), attrs);
    }

    /**
     * The dialogs take getContext() as the settings activity (WPPreferencesActivity.fromContext,
     * casts to Activity), so the preference keeps that activity, not the theme wrapper that
     * PreferenceFragmentCompat inflates it with.
     */
    private static Context hostActivity(Context context) {
        for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
            if (c instanceof Activity) return c;
        return context;
    }

    /**
     * Shows the preference's own dialog fragment for a settings screen, tagged with the key;
     * skips showing when a fragment with that tag already exists, preventing duplicate dialogs on
     * repeated requests. Returns false for preferences with no dialog of their own, which the
     * screen then hands to the library.
     */
    static boolean showDialog(PreferenceFragmentCompat fragment, Preference preference) {
        if (fragment.getParentFragmentManager().findFragmentByTag(preference.getKey()) != null) {
            return true;
        }
        androidx.fragment.app.DialogFragment dialogFragment = null;
        if (preference instanceof CustomDialogPreference)
            dialogFragment = ((CustomDialogPreference) preference).createDialogFragment();
        if (dialogFragment == null) return false;
        dialogFragment.setTargetFragment(fragment, 0);
        dialogFragment.show(fragment.getActivity().getSupportFragmentManager(), preference.getKey());
        return true;
    }
}
