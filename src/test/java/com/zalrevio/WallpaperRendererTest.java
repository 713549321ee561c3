/*
 * Tests the wallpaper renderer that the holder builds in wallpaper mode, calling the renderer's
 * surface callbacks directly with a chosen size in place of a GL thread. setUp sets the automatic
 * weather period to "0" before any renderer starts, and tearDown destroys whatever holder the test
 * left. The tests load backgrounds through BackgroundBitmapLoader threads, check how a built-in
 * background is scaled, pass touches to the holder at a button's midpoint, feed WeatherData into
 * the holder and read back what it stored, and check clock format choices. Touches and weather go
 * through the holder, while the renderer's state is read back from the renderer or the
 * preferences.
 */
package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.weather.WeatherData;

/**
 * The wallpaper's renderer as WPService joins it: the holder in wallpaper mode makes the
 * renderer, which then gets a portrait surface. Automatic weather checks are off (period 0), so no
 * test goes to the network.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by startRenderer; touchButton and the weather tests go through it.
     */
    private WPRendererHolder holder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit makes the period "0" visible before the holder reads its settings.
        prefs.edit().putString("weatherAutoUpdatePeriodString", "0").commit();
    }

    @After
    public void tearDown() {
        // Null if the test failed before startRenderer made a holder.
        WPRendererHolder current = WPRendererHolder.getInstanceNoCreate();
        if (current != null) current.onDestroy();
    }

    private WPRenderer startRenderer() {
        // A portrait phone-sized surface.
        return startRenderer(1080, 1920);
    }

    private WPRenderer startRenderer(int width, int height) {
        holder = WPRendererHolder.getInstance(app, true);
        WPRenderer renderer = holder.getNewRenderer(new GLSurfaceView(app), app, false, false);
        // No GL objects exist here, so both callbacks get null. They are called in the GL thread's
        // order: created first, then changed with the size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    /** A picked image as the gallery gives it: a URI read through the content resolver (kind 2). */
    private PickedImage png(String name, int color) throws Exception {
        // A small solid bitmap, 60x120, filled with one colour so each picked image is distinct.
        Bitmap bitmap = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new PickedImage(Uri.fromFile(file).toString(), 2);
    }

    /** Touches the middle of a button's tap area the way the engine passes touches on. */
    private void touchButton(WPRenderer renderer, int index) {
        // Tap areas are recomputed first so the min and max arrays match the current surface; the
        // touch goes to the midpoint, for example x between 100 and 200 gives 150.
        renderer.updateButtonTapAreas();
        float x = (renderer.getButtonXMins()[index] + renderer.getButtonXMaxs()[index]) / 2;
        float y = (renderer.getButtonYMins()[index] + renderer.getButtonYMaxs()[index]) / 2;
        holder.onTouch(x, y, true);
    }

    @Test
    public void backgroundsLoadThroughTheLoaderOneAfterAnother() throws Exception {
        WPRenderer renderer = startRenderer();
        File imageDir = app.getDir("imageDir", 0);

        BackgroundBitmapLoader flat = new BackgroundBitmapLoader(png("flat.png", Color.RED), 1080, 10);
        // The loader is a thread; join waits up to 20 s, and the TERMINATED check shows it
        // finished rather than timed out.
        flat.join(20000);
        assertEquals(Thread.State.TERMINATED, flat.getState());
        // A frame has to be drawn before the renderer reports the new background place.
        renderer.onDrawFrame(null);
        assertEquals(10, renderer.getBackgroundPlace());
        // getDir creates the folder if needed; a non-empty background.png shows the loader wrote
        // the image.
        assertTrue(new File(imageDir, "background.png").length() > 0);

        // The second load, started once the first is done, runs too and brings a front layer.
        BackgroundBitmapLoader layered = new BackgroundBitmapLoader(png("front.png", Color.GREEN),
                png("back.png", Color.BLUE), 1080, 11);
        // Started only after the first load finished, so the two loads do not overlap.
        layered.join(20000);
        assertEquals(Thread.State.TERMINATED, layered.getState());
        renderer.onDrawFrame(null);
        assertEquals(11, renderer.getBackgroundPlace());
        assertTrue(new File(imageDir, "background_front.png").length() > 0);
        // The place is also stored in the preferences, not only held by the renderer.
        assertEquals(11, prefs.getInt("backgroundBitmapPlace", 0));
    }

    @Test
    public void aBuiltInBackgroundIsDecodedNoLargerThanTheSurfaceNeeds() {
        // The built-in backgrounds are 64 px tall: a surface 32 px at its longest takes them halved.
        WPRenderer renderer = startRenderer(18, 32);
        assertEquals(6, renderer.getBackgroundPlace());
        // The image cache keys a resource by its id as a string.
        Bitmap background = ImageCache.getInstance().get(String.valueOf(DrawableIds.background6));
        // 64 halved is 32, so both sides come out at 32.
        assertEquals(32, background.getHeight());
        assertEquals(32, background.getWidth());
    }

    @Test
    public void touchOnAButtonStartsItsApp() {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A stand-alone launchable activity, registered with the package manager so the launch can
        // resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes);
        // Button 5's setting holds the launch intent as an intent: URI, read when the renderer
        // starts below.
        prefs.edit().putInt("appSelected5", 2).putString("anotherAppIntent5", launch.toUri(Intent.URI_INTENT_SCHEME)).commit();
        WPRenderer renderer = startRenderer();

        touchButton(renderer, 5);

        // Robolectric records the started intent instead of running it; its component must be the
        // notes activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no app started", started);
        assertEquals(notes, started.getComponent());
    }

    @Test
    public void touchOnAFolderButtonAsksForTheFolderPopup() {
        WPRenderer renderer = startRenderer();
        // With default settings button 6 reports action 3, the folder case this test covers.
        assertEquals(3, renderer.getButtonAction(6));
        holder.onVisibilityChanged(true);
        // Per the comment, the first update after becoming visible loads the folders; without it
        // the folder broadcast is not checked.
        renderer.update(); // the first tick loads the folders

        touchButton(renderer, 6);

        Intent popup = null;
        // The last broadcast carrying the folder flag is kept, so earlier broadcasts do not
        // matter.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getBooleanExtra("onClickButtonFolder", false)) popup = sent;
        }
        assertNotNull("no folder popup asked for", popup);
        assertEquals(6, popup.getIntExtra("buttonId", -1));
        assertTrue(popup.getStringArrayListExtra("componentNames").size() > 0);
        // A folder button asks for a popup and starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weatherInfoIsMappedAndSunTimesKeptWithoutSunData() {
        startRenderer();
        String[] six = {"a", "b", "c", "d", "e", "f"};
        // Provider id 7: rain, snow, fog and clouds, cloudiness 4, shower 2.
        holder.setWeatherInfo(new WeatherData(app, 7, "12°C", "15°C", 1000L, 2000L, false, true, 30,
                six, six, six, six, new int[]{1, 2, 3, 4, 5, 6}));
        // setWeatherInfo writes each field of WeatherData into the preferences, where these checks
        // read it back.
        assertEquals("12°C", prefs.getString("temperature", ""));
        assertEquals("15°C", prefs.getString("tomorrowTemperature", ""));
        assertEquals(1000L, prefs.getLong("sunrise", 0));
        assertEquals(2000L, prefs.getLong("sunset", 0));
        assertTrue(prefs.getBoolean("polarNight", false));
        assertFalse(prefs.getBoolean("polarDay", true));
        assertEquals(30, prefs.getInt("moonphase", 0));
        assertTrue(prefs.getBoolean("rainVisible", false) && prefs.getBoolean("snowVisible", false)
                && prefs.getBoolean("fogVisible", false) && prefs.getBoolean("cloudsVisible", false));
        assertFalse(prefs.getBoolean("sunVisible", true) || prefs.getBoolean("thunderVisible", true));
        assertEquals(4, prefs.getInt("cloudiness", 0));
        assertEquals(2, prefs.getInt("shower", 0));
        // The picture codes are stored one key per slot: slot 5 gets the sixth value, 6.
        assertEquals(6, prefs.getInt("pictureCodes5", 0));

        // Sunrise -9999 means no sun data: the previous sun times and polar flags stay.
        holder.setWeatherInfo(new WeatherData(app, 1, "3°C", "", -9999L, 0L, true, false, 50,
                six, six, six, six, new int[6]));
        // Passing sunrise -9999 keeps sunrise at 1000; polarNight stays true even though this call
        // passes false for it.
        assertEquals(1000L, prefs.getLong("sunrise", 0));
        assertTrue(prefs.getBoolean("polarNight", false));
        // With provider id 1, sun becomes visible and rain is cleared.
        assertTrue(prefs.getBoolean("sunVisible", false));
        assertFalse(prefs.getBoolean("rainVisible", true));
    }

    @Test
    public void moonPhaseChoosesItsPicture() {
        WPRenderer renderer = startRenderer();
        // Each row pairs a moon phase value with the picture it should load.
        int[][] table = {{10, DrawableIds.moonWaxingCrescent}, {95, DrawableIds.moonNew}, {60, DrawableIds.moonWaningGibbous},
                {120, DrawableIds.moonFull}};
        String[] six = new String[6];
        for (int[] row : table) {
            // Evicted first, so finding the picture after update shows this update loaded it.
            ImageCache.getInstance().evictResource(row[1]);
            holder.setWeatherInfo(new WeatherData(app, 0, "", "", 0L, 0L, false, false, row[0], six, six, six, six, new int[6]));
            renderer.update();
            assertNotNull("phase " + row[0], ImageCache.getInstance().get(String.valueOf(row[1])));
        }
    }

    @Test
    public void clockFormatSetsTwelveHourAndSeconds() {
        // Format "4" gives a 12-hour clock without seconds.
        prefs.edit().putString("clockFormat", "4").commit();
        WPRenderer renderer = startRenderer();
        assertFalse(renderer.isTimeFormat24h());
        assertFalse(renderer.isSecondsVisible());

        // 0 follows the system's 24-hour setting.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        prefs.edit().putString("clockFormat", "0").commit();
        // The renderer is started again after the change, and the new renderer's values are
        // checked.
        renderer = startRenderer();
        assertTrue(renderer.isTimeFormat24h());
        assertTrue(renderer.isSecondsVisible());
    }
}
