package com.zalrevio;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

/**
 * Bitmaps of app icons (by flattened component name and scale) and of drawable resources, kept in
 * a memory-bounded cache.
 */
public class IconCache {
    private static IconCache instance;
    /**
     * Bounded by bytes, not by entry count: sizeOf charges each bitmap's byte count against the 8
     * MiB limit. For example, a 192x192 ARGB_8888 icon takes 147,456 bytes.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Created on the first call. Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized IconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    /**
     * The activity's icon at the launcher icon size times scale; the system default icon when the
     * component cannot be found.
     */
    public synchronized Bitmap getIcon(Context context, String componentName, float scale) {
        // The scale is part of the key, so each scale of the same component gets its own bitmap.
        String key = componentName + "@" + scale;
        Bitmap bitmap = bitmaps.get(key);
        // A recycled bitmap is drawn again rather than returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        PackageManager packageManager = context.getPackageManager();
        Drawable drawable;
        try {
            drawable = packageManager.getActivityIcon(ComponentName.unflattenFromString(componentName));
        } catch (Exception e) {
            // Any failure to load the activity's icon falls back to the system default icon.
            drawable = packageManager.getDefaultActivityIcon();
        }
        // For example, a launcher icon size of 96 px at scale 1.5 gives a 144x144 bitmap.
        int size = (int) (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize() * scale);
        bitmap = drawToBitmap(drawable, size, size);
        bitmaps.put(key, bitmap);
        return bitmap;
    }

    /**
     * A drawable resource (bitmap or shape) drawn at its intrinsic size; kept in the cache only
     * when cache is true.
     */
    public synchronized Bitmap getResourceBitmap(Context context, int resourceId, boolean cache) {
        String key = "res:" + resourceId;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        if (drawable == null) {
            // Null when the resource gives no drawable. That result is not cached.
            return null;
        }
        bitmap = drawToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Without caching, each call draws and returns a new bitmap.
        if (cache) {
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
        // A drawable without a size (or a zero scale) still gives a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
