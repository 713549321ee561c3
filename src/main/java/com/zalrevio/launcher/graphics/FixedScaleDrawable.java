package com.zalrevio.launcher.graphics;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Draws its drawable scaled about the centre. A legacy icon placed in an adaptive icon layer is
 * drawn at LEGACY_ICON_SCALE of the layer, times the scale given.
 */
public class FixedScaleDrawable extends DrawableWrapper {

    private static final float LEGACY_ICON_SCALE = 0.46f;
    private float scale = LEGACY_ICON_SCALE;

    public FixedScaleDrawable() {
        super(new ColorDrawable());
    }

    public void setScale(float scale) {
        // The factor is relative to the legacy scale: setScale(1) draws at 0.46 and setScale(2) at
        // 0.92 of the bounds.
        this.scale = scale * LEGACY_ICON_SCALE;
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep the scale from reaching whatever the canvas draws after this
        // drawable.
        int saveCount = canvas.save();
        canvas.scale(scale, scale, getBounds().exactCenterX(), getBounds().exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
