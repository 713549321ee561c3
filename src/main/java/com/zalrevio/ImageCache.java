/*
 * Keeps one process-wide bitmap cache keyed by strings. The keys are fixed names for the stored
 * background images and the resource id in decimal for app resources. Each load method checks
 * get(), treats a missing or recycled bitmap as a miss, decodes it, and stores it through put().
 * put() skips storing when caching is requested but cacheState is 2. updateCacheState() switches
 * the state from TextureCachePolicy and can empty the cache. Instance methods are synchronized on
 * the instance, and getInstance() creates the shared instance under a static lock.
 */
package com.zalrevio;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;

// Here is the entity that holds the cached images

public class ImageCache {
    /**
     * Created on first getInstance(), cleared by release(); getExistingInstance() returns it
     * without creating one, so it can return null.
     */
    private static ImageCache instance;

    // Calculate the max available memory
    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /**
     * 70% of maxMemoryKb, truncated; for a 262144 KB heap limit this gives 183500 KB, the size
     * passed to both caches.
     */
    private static final int cacheSizeKb = (int) (maxMemoryKb * 0.7f);

    /**
     * Reads are served only by nativeCache; lruCache is built but nothing reads from it.
     */
    private int cacheState; // 0: initial state, not decided yet
    // 1: textures are cached
    // 2: textures are not cached

    private NativeBitmapCache nativeCache;
    private LruCache lruCache;
    private boolean evicted;

    public ImageCache() {
        nativeCache = new NativeBitmapCache(cacheSizeKb);

        lruCache = new LruCache(cacheSizeKb) {};

        // Caching starts enabled until updateCacheState() applies TextureCachePolicy.
        cacheState = 1;
        evicted = false;
    }

    public static ImageCache getInstance() {
        synchronized (lock) {
            if (instance == null)
                instance = new ImageCache();

            return instance;
        }
    }

    public static ImageCache getExistingInstance() {
        return instance;
    }

    private static final Object lock = new Object();

    /**
     * Removes the bitmap and recycles it, so any caller still holding it has a recycled bitmap;
     * this is why the loaders check isRecycled().
     */
    private synchronized void recycleBitmap(String  key){
        Bitmap b = nativeCache.remove(key);
        if (b == null || b.isRecycled())
            return;

        b.recycle();
    }

    public synchronized void evictStorage() {
        recycleBitmap("storage");
        recycleBitmap("storageNight");
    }

    public synchronized void evictStorageFront() {
        recycleBitmap("storageFront");
        recycleBitmap("storageFrontNight");
    }


    /**
     * dayNightState 6 selects the night back image, 1 or 3 the front image, 5 the front night
     * image, and any other value the day back image. Files come from the app-private "imageDir"
     * directory, and a missing file or a decode failure returns null.
     */
    public synchronized Bitmap loadBackground(Context context, int dayNightState) {

        String key = "storage";
        String imageName = "background.png";

        switch (dayNightState) {
            case 6:
                key = "storageNight";
                imageName = "background_night.png";
                break;

            case 1:
            case 3:
                key = "storageFront";
                imageName = "background_front.png";
                break;

            case 5:
                key = "storageFrontNight";
                imageName = "background_front_night.png";
                break;
        }

        Bitmap result = get(key);
        if (result != null && !result.isRecycled())
            return result;

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File path = new File(directory, imageName);

            FileInputStream stream = new FileInputStream(path);

            result = BitmapFactory.decodeStream(stream);

            stream.close();

            // decodeStream returns null for undecodable data, and nothing is cached in that case.
            if (result == null || result.getByteCount() <= 0)
                return null;

            put(context, key, result, true);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ImageCache", "Error while loading file " + e, e);
            return null;
        }
    }


    /**
     * Uses the same key as loadResourceBitmap(), so a bitmap already cached at another size is
     * returned unchanged.
     */
    public synchronized Bitmap loadResourceScaled(Context context, int resourceId, int maxSize) {
        String key = String.valueOf(resourceId);

        Bitmap result = get(key);
        if (result != null && !result.isRecycled())
            return result;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes at pixel size without density scaling.
        options.inScaled = false;
        // The bounds are read first; the resource is then decoded at the largest power-of-two
        // reduction that keeps its height at maxSize or above, since the renderer fits the height
        // to the screen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // For outHeight 2000 and maxSize 500, 2000/2 ≥ 500 gives 2, 2000/4 ≥ 500 gives 4, and
        // 2000/8 < 500 stops, so the bitmap decodes at height 500. A maxSize of 0 or less keeps
        // the full size.
        while (maxSize > 0 && options.outHeight / (options.inSampleSize * 2) >= maxSize)
            options.inSampleSize *= 2;

        result = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        put(context, key, result, true);
        return result;
    }

    public synchronized Bitmap loadCachedResource(Context context, int resourceId){
        return loadResourceBitmap(context, resourceId, true);
    }

    /**
     * With cache false, the bitmap is still stored, because put() applies the disabled-state check
     * only when canCache is true.
     */
    public synchronized Bitmap loadResourceBitmap(Context context, int resourceId, boolean cache){
        String key = String.valueOf(resourceId);

        Bitmap result = get(key);
        if (result != null && !result.isRecycled())
            return result;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        result = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        put(context, key, result, cache);
        return result;
    }

    public synchronized Bitmap get(String key){
        return nativeCache.get(key);
    }

    /**
     * Purge errors are logged and swallowed, and evicted is set either way.
     */
    public synchronized void evictAll() {
        try {
            nativeCache.purge();
        }
        catch (Exception e){
            Log.e("ImageCache", "Error LRU Cache evictAll ", e);
        }
        evicted = true;
    }

    public synchronized void evictResource(int resourceId){
        String key = String.valueOf(resourceId);
        if (key.isEmpty())
            return;

        recycleBitmap(key);
    }

    public synchronized void onCacheInit(Context context, WPRenderer render, boolean forceCache){}

    /**
     * When canCache is false, the value is stored even while cacheState is 2.
     */
    public synchronized void put(Context context, String key, Bitmap value, boolean canCache) {
        if (canCache) {
            if (cacheState == 0) {
                onCacheInit(context, null, false);
            }

            if (cacheState == 2)
                return;
        }

        nativeCache.put(key, value);
    }

    /**
     * Empties the cache and drops the shared instance, so the next getInstance() builds a new one.
     */
    public void release(){
        evictAll();
        instance = null;
    }

    public synchronized int getCacheState() {
        return cacheState;
    }

    /**
     * With evict false, bitmaps already cached stay in place even after caching is turned off.
     */
    public synchronized void updateCacheState(boolean evict) {
        cacheState = TextureCachePolicy.isTextureCachingEnabled() ? 1 : 2;

        if (evict && cacheState == 2) {    // caching is disabled, so drop everything already cached

            evictAll();
        }
    }
}
