package com.zalrevio.launcher;

import android.content.Context;
import android.graphics.Point;

/**
 * The icon grid of one orientation: the available size split into the profile's rows and columns.
 */
public class ScreenGrid {

    public final boolean isLandscape;
    public final int widthPx;
    public final int heightPx;
    public final int cellWidthPx;
    public final int cellHeightPx;

    public ScreenGrid(Context context, DeviceProfile profile, Point smallestSize, Point largestSize, int widthPx, int heightPx, boolean isLandscape) {
        this.isLandscape = isLandscape;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        // Integer division drops the remainder, so 1080 px over 5 columns gives 216. max(1, …)
        // keeps a zero count from dividing by zero.
        this.cellWidthPx = widthPx / Math.max(1, profile.numColumns);
        this.cellHeightPx = heightPx / Math.max(1, profile.numRows);
    }
}
