/*
 * Builds an icon-pack style icon: the app icon is prepared once in the constructor, then each
 * draw() layers an optional back image, the processed icon and an optional front image across the
 * whole canvas. The constructor picks the icon source in this order: activity info, then bitmap,
 * then the fallback drawable, then the system default. On Android O and later it reshapes the icon
 * into a circular or rounded-square bitmap. Back, front and mask images are looked up by name in
 * the resources of the given package. renderIcon rebuilds an offscreen bitmap on every draw: it
 * scales and centers the icon, applies the shade filter and cuts out the mask.
 */
package app.iconpack;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.zalrevio.launcher.graphics.FixedScaleDrawable;
import com.zalrevio.launcher.graphics.IconNormalizer;
import com.zalrevio.launcher.graphics.LauncherIcons;

/**
 * CustomIconDrawable
 */
public class CustomIconDrawable extends Drawable {

    private final Context context;
    /**
     * Stays null when no back image is named or the name is not found, and draw() then skips this
     * layer.
     */
    private Drawable backDrawable = null;
    private Drawable frontDrawable = null;
    private Drawable icon;
    private Bitmap maskBitmap = null;
    private String packageName;
    private final Resources resources;
    /**
     * This is the fraction of the canvas the icon spans in renderIcon. For example, 0.7 leaves a
     * 15% margin on each side.
     */
    private float scale = 1.0f;
    /**
     * Any nonzero value applies the matrix in renderIcon; the values 1 and 2 also select a second
     * filter in draw().
     */
    private int shadeMode = 0;

    /**
     * Default UI Constructor
     *
     * @param context     The context.
     * @param packageName Package name to load from.
     * @param backImage   Back image
     * @param frontImage  Front image
     * @param maskImage   Mask image
     * @param scale       Scale factor
     * @param launcherActivityInfo   Launcher activity info to load icon from
     * @param drawable    Drawable to fallback to
     * @param bitmap      Bitmap for the icon
     * @param shadeMode   0: no color filters; any other value applies a color matrix to the icon,
     *                    1 and 2 also select the color matrix applied in draw()
     * @param stylize     Whether to draw the icon in the stylized rounded shape
     */
    public CustomIconDrawable(Context context, String packageName, String backImage, String frontImage, String maskImage, float scale, LauncherActivityInfo launcherActivityInfo, Drawable drawable, Bitmap bitmap, int shadeMode, boolean stylize) throws PackageManager.NameNotFoundException {
        this.context = context;
        // All image names are resolved against this package. An unknown package throws
        // NameNotFoundException out of the constructor.
        this.resources = context.getPackageManager().getResourcesForApplication(packageName);
        if (launcherActivityInfo != null) {
            this.icon = launcherActivityInfo.getIcon(DisplayMetrics.DENSITY_XXXHIGH);
        } else if (bitmap != null) {
            this.icon = new BitmapDrawable(context.getResources(), bitmap);
        } else {
            this.icon = drawable;
        }
        if (this.icon == null) {
            Log.e("CustomIconDrawable", "Error unable to parse icon");
            // The default icon skips all the Android O reshaping below.
            this.icon = context.getPackageManager().getDefaultActivityIcon();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!(this.icon instanceof AdaptiveIconDrawable)) {
                // Non-adaptive icons are measured against a unit circle with center and radius
                // 0.5.
                Path iconShapePath = new Path();
                float normalizedSize = 0.5f;
                iconShapePath.addCircle(normalizedSize, normalizedSize, normalizedSize, Path.Direction.CW);
                IconNormalizer normalizer = IconNormalizer.getInstance(context);
                boolean[] outShape = new boolean[1];
                float normalizerScale = normalizer.getScale(this.icon, null, iconShapePath, outShape);
                // When getScale sets outShape[0] and stylize is off, the icon keeps its own shape
                // and is only scaled by normalizerScale * 2.3. Otherwise it is wrapped with a
                // factor that is 30% larger when stylized.
                if (outShape[0] && !stylize) {
                    FixedScaleDrawable fixedScaleDrawable = new FixedScaleDrawable();
                    fixedScaleDrawable.setDrawable(this.icon);
                    fixedScaleDrawable.setScale(normalizerScale * 2.3f);
                    this.icon = fixedScaleDrawable;
                } else {
                    float normalizeFactor = normalizerScale;
                    if (stylize) {
                        normalizeFactor *= 1.3f;
                    }
                    this.icon = LauncherIcons.wrapToAdaptiveIcon(context, this.icon, normalizeFactor);
                }
            }

            // Any icon that is adaptive at this point is flattened into a square bitmap 108 dp
            // wide.
            if (this.icon instanceof AdaptiveIconDrawable) {
                int defaultIconSize = 108;
                int currentIconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultIconSize, context.getResources().getDisplayMetrics()));
                // For example, at a display density of 3.0, 324 px gives inset 317.52 and outset
                // 6.48. The shape spans from outset to inset, which leaves about a 1% border on
                // each side.
                float inset = currentIconSize * 0.98f;
                float outset = currentIconSize - inset;

                Bitmap underlyingBitmap = Bitmap.createBitmap(currentIconSize, currentIconSize, Bitmap.Config.ARGB_8888);
                Canvas underlyingCanvas = new Canvas(underlyingBitmap);

                // Each layer is drawn 25% larger on every side, so only its central part lands in
                // the bitmap. For example, 324 px gives an offset of 81 and bounds from -81 to
                // 405.
                int offset = (int) (currentIconSize * 0.25f);
                Rect bounds = new Rect(-offset, -offset, currentIconSize + offset, currentIconSize + offset);
                Drawable bg = ((AdaptiveIconDrawable) this.icon).getBackground();
                if (bg != null) {
                    bg.setBounds(bounds);
                    bg.draw(underlyingCanvas);
                }
                Drawable fg = ((AdaptiveIconDrawable) this.icon).getForeground();
                if (fg != null) {
                    fg.setBounds(bounds);
                    fg.draw(underlyingCanvas);
                }

                Bitmap adaptiveBitmap = Bitmap.createBitmap(currentIconSize, currentIconSize, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(adaptiveBitmap);
                Paint paint = new Paint();
                // The flattened layers become a CLAMP shader, so the shape drawn next acts as an
                // antialiased clip of them.
                BitmapShader bitmapShader = new BitmapShader(underlyingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(bitmapShader);
                paint.setAntiAlias(true);
                if (stylize) {
                    // The cast truncates the radius: 324 * 0.08 = 25.92 becomes 25.
                    float radius = (int) (currentIconSize * 0.08f);
                    c.drawRoundRect(outset, outset, inset, inset, radius, radius, paint);
                } else {
                    // The center uses integer division (324 / 2 = 162), and the radius is inset /
                    // 2, here 158.76.
                    c.drawCircle((float) (currentIconSize / 2), (float) (currentIconSize / 2), inset / 2.0f, paint);
                }

                this.icon = new BitmapDrawable(context.getResources(), adaptiveBitmap);
            }
        }

        this.packageName = packageName;
        // The back and front images go through loadDrawable, so a name that is not found yields
        // null and that layer is simply not drawn.
        if (backImage != null) {
            this.backDrawable = loadDrawable(backImage);
        }
        if (frontImage != null) {
            this.frontDrawable = loadDrawable(frontImage);
        }
        if (maskImage != null) {
            this.maskBitmap = BitmapFactory.decodeResource(resources, getResourceId(maskImage));
        }
        this.scale = scale;
        this.shadeMode = shadeMode;
    }

    /**
     * Load drawable from package resource
     *
     * @param drawable Drawable to load
     * @return Drawable
     */
    private Drawable loadDrawable(String drawable) {
        try {
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
            // NotFoundException, which becomes null here.
            return resources.getDrawable(getResourceId(drawable));
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Get Resource id from package resource
     *
     * @param resource Resource name
     * @return Resource id
     */
    private int getResourceId(String resource) {
        return resources.getIdentifier(resource, "drawable", packageName);
    }

    /**
     * Render icon internally
     *
     * @param width  Background render canvas width
     * @param height Background render canvas height
     * @return BitmapDrawable
     */
    private Drawable renderIcon(int width, int height) {
        // A new canvas-sized bitmap is allocated on every call, so the icon is redrawn from
        // scratch on each draw().
        Bitmap iconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas();
        iconCanvas.setBitmap(iconBitmap);
        // For example, width 192 with scale 0.7 gives a scaled width of 134.4 and dx 28.8. After
        // the casts, the bounds are (28, 28, 163, 163).
        float scaledWidth = width * this.scale;
        float scaledHeight = height * this.scale;
        float dx = (width - scaledWidth) / 2.0f;
        float dy = (height - scaledHeight) / 2.0f;
        icon.setBounds((int) dx, (int) dy, (int) (scaledWidth + dx), (int) (scaledHeight + dy));

        // The filter is set on the shared icon drawable itself, so it stays in place across later
        // calls.
        if (shadeMode != 0) {
            float[] shadeMatrix = {
                    0.6f, 1.18f, 0.22f, 0, -128,
                    0.6f, 1.18f, 0.22f, 0, -128,
                    0.6f, 1.18f, 0.22f, 0, -128,
                    0.5f, 0.5f, 0.5f, 0, 0};
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(shadeMatrix);
            icon.setColorFilter(cf);
        }
        icon.draw(iconCanvas);

        // DST_OUT erases icon pixels wherever the mask is opaque. The mask is first stretched
        // without filtering to the full bitmap size.
        if (maskBitmap != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            iconCanvas.drawBitmap(Bitmap.createScaledBitmap(maskBitmap, width, height, false), 0, 0, paint);
        }

        return new BitmapDrawable(context.getResources(), iconBitmap);
    }

    /**
     * Draw internally
     *
     * @param canvas Canvas
     */
    @Override
    public void draw(Canvas canvas) {
        // Sizes come from the canvas, not from getBounds(), so every layer fills the whole canvas
        // it is drawn on.
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        if (backDrawable != null) {
            backDrawable.setBounds(0, 0, canvasWidth, canvasHeight);
            backDrawable.draw(canvas);
        }

        Drawable backgroundIcon = renderIcon(canvasWidth, canvasHeight);
        backgroundIcon.setBounds(0, 0, canvasWidth, canvasHeight);
        // Mode 1 scales red, green and blue by 0.75, 0.875 and 0.894 and keeps alpha. Mode 2 uses
        // the identity matrix, so colors stay unchanged.
        if (shadeMode == 1) {
            ColorMatrix cm = new ColorMatrix(new float[]{
                    0.75f, 0, 0, 0, 0,
                    0, 0.875f, 0, 0, 0,
                    0, 0, 0.894f, 0, 0,
                    0, 0, 0, 1, 0});
            backgroundIcon.setColorFilter(new ColorMatrixColorFilter(cm));
        } else if (shadeMode == 2) {
            ColorMatrix cm = new ColorMatrix(new float[]{
                    1, 0, 0, 0, 0,
                    0, 1, 0, 0, 0,
                    0, 0, 1, 0, 0,
                    0, 0, 0, 1, 0});
            backgroundIcon.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        // The order is back image, then icon, then front image, so the front image covers the
        // icon.
        backgroundIcon.draw(canvas);

        if (frontDrawable != null) {
            frontDrawable.setBounds(0, 0, canvasWidth, canvasHeight);
            frontDrawable.draw(canvas);
        }
    }


    /**
     * Stub method to be overriden
     */
    @Override
    public void setAlpha(int i) {

    }

    /**
     * Stub method to be overriden
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Stub method to be overriden
     */
    @Override
    public int getOpacity() {
        // Reported as translucent whichever layers are loaded.
        return PixelFormat.TRANSLUCENT;
    }
}
