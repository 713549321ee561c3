package com.zalrevio.launcher.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

/**
 * Measures how much of an icon is visible, so icons of different shapes can be drawn at a similar
 * visual size.
 */
public class IconNormalizer {

    private static final int SIZE = 64;
    // Visible area, as a share of the icon box, that a normalised icon covers (a circle of 0.92).
    private static final float MAX_AREA_FACTOR = 0.66f;
    // Share of the shape that must be covered, and of the icon inside the shape, to match it.
    private static final float SHAPE_MATCH = 0.95f;

    private static IconNormalizer instance;
    /**
     * One shared bitmap and canvas serve every call; getScale is synchronized so two callers never
     * draw into them at once.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);

    public static synchronized IconNormalizer getInstance(Context context) {
        if (instance == null) {
            instance = new IconNormalizer();
        }
        return instance;
    }

    /**
     * Returns the scale that brings the icon's visible area to MAX_AREA_FACTOR of its box. Fills
     * outBounds (fractions of the box) with the visible part, and sets outMaskShape[0] when the
     * icon already has the given shape (a path in the unit square).
     */
    public synchronized float getScale(Drawable d, RectF outBounds, Path path, boolean[] outMaskShape) {
        // The bitmap still holds the previous icon, so it is cleared before drawing.
        bitmap.eraseColor(Color.TRANSPARENT);
        d.setBounds(0, 0, SIZE, SIZE);
        d.draw(canvas);
        Region shape = null;
        if (path != null && outMaskShape != null) {
            Path scaled = new Path();
            Matrix matrix = new Matrix();
            // The path is in the unit square, so scaling by SIZE maps it onto the bitmap's pixels.
            matrix.setScale(SIZE, SIZE);
            path.transform(matrix, scaled);
            shape = new Region();
            // Clipping to the bitmap keeps any part of the shape outside the 64x64 box from being
            // counted.
            shape.setPath(scaled, new Region(0, 0, SIZE, SIZE));
        }
        int visible = 0, inShape = 0, shapePixels = 0;
        int left = SIZE, top = SIZE, right = -1, bottom = -1;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Pixels with alpha of 40 or less count as transparent, so nearly invisible pixels
                // do not enlarge the visible area or the bounds.
                boolean opaque = Color.alpha(bitmap.getPixel(x, y)) > 40;
                boolean insideShape = shape != null && shape.contains(x, y);
                if (insideShape) {
                    shapePixels++;
                }
                if (!opaque) {
                    continue;
                }
                visible++;
                if (insideShape) {
                    inShape++;
                }
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        if (outMaskShape != null) {
            // Both tests must pass: 95% of visible pixels lie inside the shape, and the icon
            // covers 95% of the shape. A small icon drawn inside the shape passes the first test
            // but fails the second.
            outMaskShape[0] = shape != null && visible > 0 && inShape >= visible * SHAPE_MATCH
                    && inShape >= shapePixels * SHAPE_MATCH;
        }
        // An empty icon gets scale 1, and outBounds is left as it was.
        if (visible == 0) {
            return 1;
        }
        if (outBounds != null) {
            // right and bottom are inclusive pixel indexes, so +1 gives an exclusive edge; pixels
            // 0 to 63 give bounds 0 to 1.
            outBounds.set(left / (float) SIZE, top / (float) SIZE, (right + 1) / (float) SIZE, (bottom + 1) / (float) SIZE);
        }
        // Area grows with the square of the scale, hence the root. For example, 1024 of 4096
        // pixels visible is 0.25 of the box, and sqrt(0.66 / 0.25) ≈ 1.62.
        return (float) Math.sqrt(MAX_AREA_FACTOR / (visible / (float) (SIZE * SIZE)));
    }
}
