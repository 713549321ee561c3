/*
 * Chooses launcher grid and icon sizes for the current display from the profile entries in an XML
 * resource. init measures the display, and loadProfiles turns each profile tag into a
 * DeviceProfile used as a plain value holder. sortByDistance orders those entries by distance from
 * the display's point, and interpolate blends cell width, cell height and icon scale from up to
 * three of the nearest. The single nearest entry supplies the integer settings.
 * initGridForResource then replaces rows and columns from a stored grid-size preference and
 * rescales icon sizes by default columns over chosen columns, after which two ScreenGrid objects
 * and minWidgetSize are built from the real screen size.
 */
package com.zalrevio.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceProfile {

    /**
     * For loaded entries these two values form the point compared in distance; in init they hold
     * the measured display point that entries are compared against.
     */
    String profileName;
    float minScreenDim;
    float maxScreenDim;

    /**
     * rows and columns are the active grid, set by initGridForResource from the preference.
     * numRows and numColumns are read from each entry's own attributes, but after init they always
     * equal rows and columns.
     */
    public int rows;
    public int columns;
    public int numRows;
    public int numColumns;
    int hotseatCount;

    /**
     * Set at the end of init; null until then.
     */
    public Point minWidgetSize;

    /**
     * Unscaled sizes from the blend, set only by init; updateIconSizes multiplies them to get
     * cellWidth, cellHeight and iconScale. Loaded entries keep these at zero because their
     * constructor stores the XML sizes in cellWidth, cellHeight and iconScale instead.
     */
    public float baseCellHeight;
    public float baseCellWidth;
    public float baseIconScale;


    float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Sorts the given list in place in ascending distance from (x, y), using each entry's
     * (minScreenDim, maxScreenDim) point, and returns that same list; entries at equal distance
     * keep their order since Collections.sort is stable.
     */
    ArrayList<DeviceProfile> sortByDistance(float x, float y, ArrayList<DeviceProfile> profiles) {
        Collections.sort(profiles, new Comparator<DeviceProfile>() {
            @Override
            public int compare(DeviceProfile first, DeviceProfile second) {
                return Float.compare(distance(x, y, first.minScreenDim, first.maxScreenDim),
                        distance(x, y, second.minScreenDim, second.maxScreenDim));
            }
        });
        return profiles;
    }

    // profiles is expected to be already sorted by distance to (x, y)
    DeviceProfile interpolate(float x, float y, ArrayList<DeviceProfile> profiles) {
        // Only the three nearest entries are blended, or fewer if the list is shorter; an empty
        // list throws at profiles.get(0).
        int nearestCount = 3;
        float weight;
        float totalWeight = 0;
        DeviceProfile p0 = profiles.get(0);
        // An exact match is returned as is, the loaded entry itself and not a copy; without this
        // check its weight would be infinite and the final division would produce NaN.
        if (distance(x, y, p0.minScreenDim, p0.maxScreenDim) == 0) {
            return p0;
        }

        // Starts with all sizes at zero so the loop can sum into it; only cellWidth, cellHeight
        // and iconScale are filled, and every other field of the result stays at its default.
        DeviceProfile out = new DeviceProfile();
        for (int i = 0; i < profiles.size(); i++) {
            if (i >= nearestCount) {
                break;
            }
            // Copied because scale changes the object it is called on, which would otherwise alter
            // the loaded entry.
            DeviceProfile p = new DeviceProfile(profiles.get(i));
            // Weight falls with the fifth power of distance: entries 10 and 20 away get
            // 100000/10^5 = 1 and 100000/20^5 = 0.03125, so the nearer one supplies about 97% of
            // the blend.
            weight = computeWeight(x, y, p.minScreenDim, p.maxScreenDim, 5);
            totalWeight += weight;
            out.accumulate(p.scale(weight));
        }
        // Dividing by the summed weights turns the weighted sum into a weighted mean; with the
        // weights above, cell widths 48 and 56 blend to (48 + 1.75) / 1.03125 ≈ 48.24.
        out.scale(1 / totalWeight);
        return out;
    }


    /**
     * Inverse-power weight in which the last argument is the exponent, so distance 2 with exponent
     * 5 gives 100000 / 32 = 3125; zero distance returns positive infinity.
     */
    private float computeWeight(float x1, float y1, float x2, float y2, float weight) {
        float distance = distance(x1, y1, x2, y2);
        if (Float.compare(distance, 0) == 0) {
            return Float.POSITIVE_INFINITY;
        }

        return (float) (100000.0 / Math.pow(distance, weight));
    }

    /**
     * Adds only the three size fields of p into this object; grid counts, names and resource ids
     * are not summed.
     */
    private void accumulate(DeviceProfile p) {
        this.cellWidth += p.cellWidth;
        this.cellHeight += p.cellHeight;
        this.iconScale += p.iconScale;
    }

    /**
     * Parses R.xml.device_profiles and returns one DeviceProfile per profile tag, in document
     * order; parse and I/O errors close the parser and are rethrown wrapped in RuntimeException.
     */
    ArrayList<DeviceProfile> loadProfiles(Context context) {
        ArrayList<DeviceProfile> profileRows = new ArrayList<>();

        try {
            XmlResourceParser parser = context.getResources().getXml(R.xml.device_profiles);
            try {
                // Depth before any tag is read; with the check below, the walk stops at
                // END_DOCUMENT or at an end tag at or above this level, and tags other than
                // profile are skipped.
                int currentDepth = parser.getDepth();
                while (true) {
                    int type = parser.next();
                    if ((type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) || type == XmlPullParser.END_DOCUMENT) {
                        break;
                    } else if (type == XmlPullParser.START_TAG && "profile".equals(parser.getName())) {
                        // Reads the tag's attributes through the Profile styleable; the TypedArray
                        // is recycled once the entry is built.
                        TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(parser), R.styleable.Profile);
                        int rows = a.getInt(R.styleable.Profile_numRows, 0);
                        int columns = a.getInt(R.styleable.Profile_numColumns, 0);

                        // The cell width comes from iconImageSize; below, minWidthDps and
                        // minHeightDps give the entry's point, landscapeIconSize the cell height
                        // (defaulting to this width) and iconTextSize the icon scale.
                        float baseCellWidth = a.getFloat(R.styleable.Profile_iconImageSize, 0);

                        String profileName = a.getString(R.styleable.Profile_name);
                        float minScreenDim = a.getFloat(R.styleable.Profile_minWidthDps, 0);
                        float maxScreenDim = a.getFloat(R.styleable.Profile_minHeightDps, 0);
                        // When these attributes are absent, they fall back to the entry's rows and
                        // columns.
                        int numRows = a.getInt(R.styleable.Profile_numFolderRows, rows);
                        int numColumns = a.getInt(R.styleable.Profile_numFolderColumns, columns);

                        int hotseatCount = a.getInt(R.styleable.Profile_minAllAppsPredictionColumns, columns);
                        float baseCellHeight = a.getFloat(R.styleable.Profile_landscapeIconSize, baseCellWidth);
                        float baseIconScale = a.getFloat(R.styleable.Profile_iconTextSize, 0);

                        // The cell layout value is read as a plain integer from numHotseatIcons,
                        // defaulting to columns, while the two style ids below are resource ids
                        // defaulting to 0.
                        int cellLayoutResId = a.getInt(R.styleable.Profile_numHotseatIcons, columns);
                        int iconStyleResId = a.getResourceId(R.styleable.Profile_defaultLayoutId, 0);
                        int labelStyleResId = a.getResourceId(R.styleable.Profile_demoModeLayoutId, 0);

                        DeviceProfile profile = new DeviceProfile(profileName, minScreenDim, maxScreenDim, rows, columns, numRows, numColumns, hotseatCount, baseCellWidth, baseCellHeight, baseIconScale, cellLayoutResId, iconStyleResId, labelStyleResId);
                        profileRows.add(profile);
                        a.recycle();
                    }
                }
            } catch (Throwable failure) {
                // A failure while parsing closes the parser before rethrowing, and a failure from
                // close is attached as suppressed so the original stays the reported cause.
                if (parser != null) {
                    try {
                        parser.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                }
                throw failure;
            }
            // Reached end of XML
            parser.close();
            return profileRows;
        } catch (IOException | XmlPullParserException e) {
            // init does not catch this, so building a DeviceProfile from a Context fails if the
            // resource cannot be parsed.
            throw new RuntimeException(e);
        }
    }


    /**
     * Grid of the nearest entry; used for preference code 0 and as the numerator of the icon
     * column scale.
     */
    public int defaultRows;
    public int defaultColumns;

    public int cellLayoutRes;
    int iconStyleRes;
    int labelStyleRes;

    /**
     * Pixel size of cellWidth, recomputed by updateIconSizes; iconDensity is the density bucket
     * getDensityForSize picks for it.
     */
    public int iconBitmapSize;
    public int iconDensity;

    /**
     * Current sizes after the grid scale; on loaded entries they hold the raw XML values and are
     * the fields interpolate blends.
     */
    public float cellWidth;
    public float cellHeight;
    public float iconScale;

    /**
     * Stores the three base size arguments in cellWidth, cellHeight and iconScale rather than in
     * the base fields, so copies and loaded entries carry their sizes there.
     */
    DeviceProfile(String profileName, float minScreenDim, float maxScreenDim, int rows, int columns, int numRows, int numColumns, int hotseatCount, float baseCellWidth, float baseCellHeight, float baseIconScale, int cellLayoutResId, int iconStyleResId, int labelStyleResId) {
        this.profileName = profileName;
        this.minScreenDim = minScreenDim;
        this.maxScreenDim = maxScreenDim;
        this.rows = rows;
        this.columns = columns;
        this.numRows = numRows;
        this.numColumns = numColumns;
        this.hotseatCount = hotseatCount;
        this.cellWidth = baseCellWidth;
        this.cellHeight = baseCellHeight;
        this.iconScale = baseIconScale;
        this.cellLayoutRes = cellLayoutResId;
        this.iconStyleRes = iconStyleResId;
        this.labelStyleRes = labelStyleResId;
    }

    /**
     * Copies only the constructor's fields; defaults, base sizes, icon bitmap fields,
     * minWidgetSize and both grids are left unset.
     */
    public DeviceProfile(DeviceProfile copyFrom) {
        this(copyFrom.profileName, copyFrom.minScreenDim, copyFrom.maxScreenDim, copyFrom.rows, copyFrom.columns, copyFrom.numRows, copyFrom.numColumns, copyFrom.hotseatCount, copyFrom.cellWidth, copyFrom.cellHeight, copyFrom.iconScale, copyFrom.cellLayoutRes, copyFrom.iconStyleRes, copyFrom.labelStyleRes);
    }

    public DeviceProfile() {
    }


    /**
     * Multiplies the three size fields in place and returns this, so it alters whatever object it
     * is called on.
     */
    private DeviceProfile scale(float factor) {
        this.cellWidth *= factor;
        this.cellHeight *= factor;
        this.iconScale *= factor;
        return this;
    }

    DeviceProfile(Context context) {
        init(context);
    }

    /**
     * Linear in the aspect ratio: 1920 by 1080 gives 1.778 × 0.3077 + 1.0077 ≈ 1.555.
     */
    private static float computeTextScale(int widthPx, int heightPx) {
        return (float) widthPx / heightPx * 0.30769226f + 1.0076923f;
    }

    /**
     * Order matters: the nearest entry's grid and the blended base sizes must be stored before
     * initGridForResource, which reads them and then recomputes iconBitmapSize and iconDensity
     * from the scaled sizes.
     */
    public void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        Point smallestSize = new Point();
        Point largestSize = new Point();
        display.getCurrentSizeRange(smallestSize, largestSize);
        // Each bound of the size range is reduced to its smaller coordinate and passed through
        // LauncherUtils.pxToDp with the display metrics, giving the point profiles are compared
        // against.
        this.minScreenDim = LauncherUtils.pxToDp(Math.min(smallestSize.x, smallestSize.y), dm);
        this.maxScreenDim = LauncherUtils.pxToDp(Math.min(largestSize.x, largestSize.y), dm);
        ArrayList<DeviceProfile> profiles = loadProfiles(context);
        // Sorted in place, so sortedProfiles is the same list and its first element is the nearest
        // entry.
        ArrayList<DeviceProfile> sortedProfiles = sortByDistance(minScreenDim, maxScreenDim, profiles);
        DeviceProfile interpolatedProfile = interpolate(minScreenDim, maxScreenDim, sortedProfiles);
        DeviceProfile closestProfile = sortedProfiles.get(0);

        // Integer settings come from the single nearest entry, not the blend.
        this.defaultRows = closestProfile.rows;
        this.defaultColumns = closestProfile.columns;
        this.cellLayoutRes = closestProfile.cellLayoutRes;
        this.iconStyleRes = closestProfile.iconStyleRes;
        this.labelStyleRes = closestProfile.labelStyleRes;
        this.numRows = closestProfile.numRows;
        this.numColumns = closestProfile.numColumns;
        this.hotseatCount = closestProfile.hotseatCount;
        // Chained assignment stores the blended value as both the base and the current size;
        // initGridForResource later rescales the current one.
        this.baseCellWidth = cellWidth = interpolatedProfile.cellWidth;
        this.baseCellHeight = cellHeight = interpolatedProfile.cellHeight;
        this.iconBitmapSize = LauncherUtils.dpToPx(cellWidth, dm);
        this.baseIconScale = iconScale = interpolatedProfile.iconScale;
        this.iconDensity = getDensityForSize(iconBitmapSize);
        initGridForResource(context);
        Point realSize = new Point();
        display.getRealSize(realSize);
        // getRealSize reports the full display; its shorter and longer sides are passed to the two
        // grids in swapped order for landscape and portrait.
        int smallSide = Math.min(realSize.x, realSize.y);
        int largeSide = Math.max(realSize.x, realSize.y);
        this.landscapeGrid = new ScreenGrid(context, this, smallestSize, largestSize, largeSide, smallSide, true);
        this.portraitGrid = new ScreenGrid(context, this, smallestSize, largestSize, smallSide, largeSide, false);

        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        // At a smallestScreenWidthDp of 720 or more, the width grows with the aspect ratio, so
        // 1920 by 1080 gives (int)(1920 × 1.5547) = 2985; otherwise it is the larger of twice the
        // short side and the long side, so 1080 by 2400 gives 2400. The height is the long side in
        // both cases.
        if (smallestScreenWidthDp >= 720) {
            this.minWidgetSize = new Point((int) (largeSide * computeTextScale(largeSide, smallSide)), largeSide);
        } else {
            this.minWidgetSize = new Point(Math.max(smallSide * 2, largeSide), largeSide);
        }
    }

    /**
     * Rescales the base sizes, so base width 48 with scale 1.25 gives cellWidth 60, then
     * recomputes pixel size and density; with no WindowManager it logs and leaves every size
     * unchanged.
     */
    private void updateIconSizes(Context context, float iconSizeScale) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            Log.e("InvariantDeviceProfile", "Error IDP: unable to resolve WindowManager");
            return;
        }
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        this.cellWidth = this.baseCellWidth * iconSizeScale;
        this.cellHeight = this.baseCellHeight * iconSizeScale;
        this.iconBitmapSize = LauncherUtils.dpToPx(cellWidth, dm);
        this.iconScale = this.baseIconScale * iconSizeScale;
        this.iconDensity = this.getDensityForSize(iconBitmapSize);
    }

    /**
     * Walks densities from highest to lowest, overwriting with each one whose 48-unit icon
     * (density × 48 / 160) is at least size, so it ends on the lowest that fits. For size 100, 480
     * gives 144 and fits but 320 gives 96 and does not, so 480 is returned; above 192 nothing fits
     * and the starting 640 is returned.
     */
    private int getDensityForSize(int size) {
        int[] density = new int[]{120, 160, 213, 240, 320, 480, 640};
        int lowestDensity = 640;

        for (int i = density.length - 1; i >= 0; i--) {
            float iconPx = density[i] * 48f / 160f;
            if (iconPx >= size) {
                lowestDensity = density[i];
            }
        }

        return lowestDensity;
    }

    /**
     * Built in init; they remain null on objects made by the other constructors.
     */
    public ScreenGrid landscapeGrid;
    public ScreenGrid portraitGrid;

    public ScreenGrid getProfileForOrientation(Context context) {
        // Any other orientation selects the portrait grid.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? this.landscapeGrid : this.portraitGrid;
    }

    /**
     * Maps the stored code to rows and columns: 0 uses the nearest entry's grid, pairs such as 20
     * and 21 give the same grid transposed, and 29, 30, 69 and 89 are square. A code not listed
     * leaves rows and columns unchanged.
     */
    private void initGridForResource(Context context) {
        int gridCode = LauncherUtils.getGridSizePreference(context.getApplicationContext());
        switch (gridCode) {
            case 0:
                this.rows = defaultRows;
                this.columns = defaultColumns;
                break;
            case 20:
                this.rows = 4;
                this.columns = 3;
                break;
            case 21:
                this.rows = 3;
                this.columns = 4;
                break;
            case 29:
                this.rows = 3;
                this.columns = 3;
                break;
            case 30:
                this.rows = 4;
                this.columns = 4;
                break;
            case 40:
                this.rows = 5;
                this.columns = 4;
                break;
            case 41:
                this.rows = 4;
                this.columns = 5;
                break;
            case 50:
                this.rows = 6;
                this.columns = 4;
                break;
            case 51:
                this.rows = 4;
                this.columns = 6;
                break;
            case 60:
                this.rows = 6;
                this.columns = 5;
                break;
            case 61:
                this.rows = 5;
                this.columns = 6;
                break;
            case 69:
                this.rows = 5;
                this.columns = 5;
                break;
            case 70:
                this.rows = 7;
                this.columns = 5;
                break;
            case 71:
                this.rows = 5;
                this.columns = 7;
                break;
            case 80:
                this.rows = 8;
                this.columns = 6;
                break;
            case 81:
                this.rows = 6;
                this.columns = 8;
                break;
            case 82:
                this.rows = 8;
                this.columns = 5;
                break;
            case 83:
                this.rows = 5;
                this.columns = 8;
                break;
            case 89:
                this.rows = 6;
                this.columns = 6;
                break;
            case 90:
                this.rows = 9;
                this.columns = 6;
                break;
            case 91:
                this.rows = 6;
                this.columns = 9;
                break;
            case 100:
                this.rows = 10;
                this.columns = 7;
                break;
            case 101:
                this.rows = 7;
                this.columns = 10;
                break;
        }

        this.numRows = rows;
        this.numColumns = columns;

        // Fewer columns than the default enlarge icons: a default of 5 with 4 chosen gives 1.25,
        // while 6 chosen gives about 0.83.
        float columnScale = ((float) this.defaultColumns) / columns;
        updateIconSizes(context, columnScale);

    }
}
