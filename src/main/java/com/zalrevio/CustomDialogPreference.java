package com.zalrevio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Base for preferences whose dialog fragment they build themselves through createDialogFragment().
 */
public abstract class CustomDialogPreference extends DialogPreference {
    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public abstract androidx.fragment.app.e_2 createDialogFragment();

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
