/*
 * Checks that a tap on the weather area of a portrait renderer opens the forecast screen with the
 * renderer's days, and that without forecast data the same tap shows a toast and opens the weather
 * settings instead. Each test gets a stub weather server whose url goes into the zalrevio.server
 * system property, a renderer sized 1080 by 1920, and Madrid as the default time zone; tearDown
 * undoes each of these. The first test starts a weather check and polls the temperature preference
 * before tapping. It then builds the forecast activity from the tap's intent and compares its rows
 * with the intent's arrays.
 */
package com.zalrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.TimeZone;

import app.weather.WeatherChecker;
import stubs.weather.WeatherServer;

/**
 * A tap on the weather of the scene opens the forecast screen with the days the renderer holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /**
     * Started fresh in setUp from the places file and stopped in tearDown.
     */
    private WeatherServer server;
    private Application app;
    private WPRenderer renderer;
    /**
     * Saved so tearDown can restore it, because TimeZone.setDefault changes the whole JVM, which
     * Robolectric shares across tests.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // The phone is in Madrid, the place asked for, so its date is the date of the forecast's
        // first day at any hour.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        server = WeatherServer.start(0, Paths.get("stubs/weather-server/places.txt"));
        // Set before the renderer is built, and cleared in tearDown so later tests do not reach a
        // stopped server.
        System.setProperty("zalrevio.server", server.url());
        app = RuntimeEnvironment.getApplication();
        Variables.getInstance();
        WPRendererHolder holder = WPRendererHolder.getInstance(app, true);
        renderer = holder.getNewRenderer(new GLSurfaceView(app), app, false, false);
        // A portrait surface; the coordinates in tapWeather are chosen for this size.
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Runs the work the setup posted to the main looper before any test taps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Teardown releases the checker and the renderer holder before it stops the server they
        // may still be using, then restores the property and the zone.
        WeatherChecker.getInstance().release();
        WPRendererHolder.getInstanceNoCreate().onDestroy();
        server.stop();
        System.clearProperty("zalrevio.server");
        TimeZone.setDefault(deviceZone);
    }

    /** Taps the weather area of the portrait scene. */
    private Intent tapWeather() {
        // On a 1080 wide surface x 900 lies toward the right edge. The looper is idled so the
        // tap's posted work can start an activity, and getNextStartedActivity returns null if none
        // was started.
        renderer.onTap(900, 260);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapOnWeatherOpensTheForecastOfTheRenderer() throws Exception {
        SettingsManager.putStringPref("latitude", "40.42");
        SettingsManager.putStringPref("longitude", "-3.70");
        SettingsManager.putLongPref("valueString1Timestamp", System.currentTimeMillis());
        WeatherChecker.getInstance().checkWeather(-1L, System.currentTimeMillis(), false, false, false, true, false);
        // Polls for up to 30 seconds until the check has stored a temperature, idling the main
        // looper each round so callbacks posted there can run; on timeout the loop just ends and
        // the assertions below fail.
        long end = System.currentTimeMillis() + 30000;
        while (SettingsManager.getPrefs().getString("temperature", "").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Intent intent = tapWeather();
        assertEquals(ForecastWeatherActivity.class.getName(), intent.getComponent().getClassName());
        String[] dates = intent.getStringArrayExtra("dates");
        String[] conditions = intent.getStringArrayExtra("conditions");
        String[] dayTemperatures = intent.getStringArrayExtra("temperaturesDay");
        assertEquals(6, dates.length);
        assertTrue(dates[0].startsWith(app.getString(R.string.today)));
        assertTrue(dayTemperatures[0].endsWith("°C"));

        // WeatherAPI is asked for five days: the sixth date has no forecast, so it has no row.
        assertEquals("", conditions[5] + dayTemperatures[5]);
        ForecastWeatherActivity activity = Robolectric.buildActivity(ForecastWeatherActivity.class, intent).setup().get();
        LinearLayout list = activity.findViewById(R.id.forecastList);
        // One leading child plus one row per forecast day: five rows for six dates, because the
        // empty sixth date gets none.
        assertEquals(1 + 5, list.getChildCount());
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            // Children are read from index 1, which skips the leading child.
            shown[i] = ((TextView) list.getChildAt(1 + i).findViewById(R.id.forecastCondition)).getText().toString();
            assertEquals(dates[i], ((TextView) list.getChildAt(1 + i).findViewById(R.id.forecastDate)).getText().toString());
        }
        assertArrayEquals(java.util.Arrays.copyOf(conditions, 5), shown);
        // The first row shows its day temperature through the forecastDayTemperature format
        // string, not the bare value.
        assertEquals(app.getString(R.string.forecastDayTemperature, dayTemperatures[0]),
                ((TextView) list.getChildAt(1).findViewById(R.id.forecastDayTemp)).getText().toString());
    }

    @Test
    public void withoutForecastATapSaysSoAndOpensTheWeatherSettings() {
        Intent intent = tapWeather();
        // With no weather fetched, the tap falls back to a toast and to the preferences screen
        // with the s110 extra set.
        assertEquals(app.getString(StringIds.forecastNotAvailable), ShadowToast.getTextOfLatestToast());
        assertEquals(WPPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("s110", false));
    }
}
