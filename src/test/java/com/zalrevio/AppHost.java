/*
 * Static helpers that set up, inside Robolectric, what a phone would have around the app, and
 * record what it shows. setOurWallpaperActive and setDefaultHome change shadowed system services
 * that the screens query; screenshot writes a window to a PNG file, and describe turns an intent
 * into one short line of text. The class keeps no state beyond the fixed OTHER_HOME component.
 */
package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** What a phone would have around the app: another home app, the wallpaper picker's choice, screens. */
final class AppHost {

    /**
     * A home activity that exists only in the shadow package manager; setDefaultHome registers it
     * before it can be chosen.
     */
    static final ComponentName OTHER_HOME = new ComponentName("com.example.home", "com.example.home.Home");

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets this app's live wallpaper as the system's wallpaper, as the wallpaper picker does. */
    static void setOurWallpaperActive() throws Exception {
        // The permission is granted first because setWallpaperComponent checks it; the method is
        // looked up by reflection as it is not in the public SDK.
        shadowOf(app()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.class.getMethod("setWallpaperComponent", ComponentName.class)
                .invoke(WallpaperManager.getInstance(app()), new ComponentName(app(), WPService.class));
    }

    /** Installs another home app and makes it the default, or makes this app's launcher the default. */
    static void setDefaultHome(boolean ours) {
        PackageManager pm = app().getPackageManager();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // The other home gets a HOME and DEFAULT filter so it resolves, and
        // addActivityIfNotPresent keeps repeated calls from adding it twice; both homes form the
        // preferred set, and ours picks the winner.
        shadowOf(pm).addActivityIfNotPresent(OTHER_HOME);
        shadowOf(pm).addIntentFilterForActivity(OTHER_HOME, home);
        ComponentName ourHome = new ComponentName(app(), "com.zalrevio.launcher.Launcher");
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{OTHER_HOME, ourHome}, ours ? ourHome : OTHER_HOME);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, so 480 by 800 is used then, since
        // createBitmap rejects a zero size.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the output folder; the result of mkdirs is
        // ignored, including false for a folder that already exists.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String describe(Intent intent) {
        if (intent == null) return "nothing";
        ComponentName component = intent.getComponent();
        String target = component != null ? component.getClassName() : intent.getAction();
        // TreeSet sorts the extra keys so the text is stable, for example "com.zalrevio.WPService
        // [s69, s70]"; an intent without a component shows its action instead.
        return target + (intent.getExtras() != null ? " " + new java.util.TreeSet<>(intent.getExtras().keySet()) : "");
    }
}
