package com.zalrevio.launcher.graphics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Icon shaping helpers.
 */
public class LauncherIcons {

    /**
     * Puts a legacy icon, scaled by the given factor, on a white adaptive-icon background;
     * adaptive icons are returned as they are.
     */
    public static Drawable wrapToAdaptiveIcon(Context context, Drawable icon, float scale) {
        // Adaptive icons already have their own layers, so they are not wrapped.
        if (icon instanceof AdaptiveIconDrawable) {
            return icon;
        }
        FixedScaleDrawable foreground = new FixedScaleDrawable();
        foreground.setDrawable(icon);
        // FixedScaleDrawable multiplies this by its legacy scale, so a scale of 1 draws the icon
        // at 0.46 of the layer.
        foreground.setScale(scale);
        return new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground);
    }
}
