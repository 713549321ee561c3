package com.zalrevio;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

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
}
