package com.zalrevio;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper service for the tests: Robolectric 4.18.1's own shadow of
 * WallpaperManager names a class that SDK 35 lacks, so this one takes its place (robolectric.properties).
 * Each test's application has its own, keeping the live wallpaper that the picker set.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {

    /**
     * Null until setWallpaperComponent runs. getWallpaperInfo then returns null, meaning no live
     * wallpaper.
     */
    private ComponentName liveWallpaper;

    @Implementation
    protected boolean setWallpaperComponent(ComponentName component) {
        liveWallpaper = component;
        // Every component is accepted.
        return true;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() throws Exception {
        if (liveWallpaper == null) return null;
        Context context = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed because WallpaperInfo reads the service's wallpaper meta-data.
        ResolveInfo info = context.getPackageManager().resolveService(
                new Intent().setComponent(liveWallpaper), PackageManager.GET_META_DATA);
        return new WallpaperInfo(context, info);
    }

    @Implementation
    protected android.graphics.drawable.Drawable getDrawable() {
        // There is no static wallpaper image.
        return null;
    }
}
