/*
 * Drives the weather settings' manual location dialog under Robolectric against a local weather
 * stub server that serves places from a text file, with no platform geocoder present. setUp starts
 * the server and hands its URL to the app through the zalrevio.server system property. It then
 * loads the app singletons, opens the settings, moves to the weather screen and clicks the
 * location preference, keeping that preference and its dialog fragment in fields all tests share.
 * Tests type a query, press search and poll the result container with waitFor, because results
 * come back from another thread and reach the views through the main looper. tearDown stops the
 * server, clears the property and releases the settings singleton.
 */
package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGeocoder;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.weather.WeatherServer;

/**
 * The manual location dialog of the weather settings, searching places on the weather stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    /**
     * Started anew for each test in setUp and stopped in tearDown, so a delay set by one test
     * never reaches another.
     */
    private WeatherServer server;
    private Application app;
    private SetLocationPreference preference;
    private DialogFragment dialog;
    /**
     * Kept so a test can pause, stop, start and resume the activity.
     */
    private ActivityController<WPPreferencesActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; url() then reports the port actually bound.
        server = WeatherServer.start(0, Paths.get("stubs/weather-server/places.txt"));
        System.setProperty("zalrevio.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // As at the app's start: the native library and the settings are loaded first.
        Variables.getInstance();
        SettingsManager.getInstance(app);
        // A device without a platform geocoder: the search goes to the web geocoders.
        ShadowGeocoder.setIsPresent(false);
        // The weather settings as the scene opens them, then the location entry.
        controller = Robolectric.buildActivity(WPPreferencesActivity.class,
                new Intent(app, WPPreferencesActivity.class).putExtra("s110", true)).setup();
        WPPreferencesActivity activity = controller.get();
        // Lets the fragment transactions posted during setup finish before the fragment is looked
        // up.
        idle();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        main.findPreference("weatherScreen").performClick();
        idle();
        // The click replaced the fragment in the same container, so the weather screen is looked
        // up again rather than reusing main.
        PreferenceFragmentCompat weather = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        preference = weather.findPreference("locationName");
        preference.performClick();
        idle();
        // The dialog fragment is found by the preference's key used as its tag.
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("locationName");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("zalrevio.server");
        // Releases the instance that setUp created with getInstance, so the next test builds its
        // settings state from scratch.
        SettingsManager.peekInstance().release();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including view updates posted from background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms and idles the main looper between checks so posted results reach the
     * views, failing with "timed out" after 20 seconds; a result that arrives after 300 ms is seen
     * within about 16 polls.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private ViewGroup container() {
        return dialog.getDialog().findViewById(ViewIds.locationContainer);
    }

    private void search(String text) {
        // Only starts the search; callers do the waiting.
        preference.getEditText().setText(text);
        dialog.getDialog().findViewById(ViewIds.searchButton).performClick();
    }

    /** Whether the dialog shows a line with exactly this text. */
    private boolean shows(String text) {
        ViewGroup container = container();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Only direct TextView children with exactly this text count, so a line that merely
            // contains the text doesn't match.
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchListsTheMatchingPlacesAndPickingOneStoresIt() throws Exception {
        search("Springfield");
        // Result rows are tagged with their index as a string, so a view tagged "1" means at least
        // two results are shown.
        waitFor(() -> container().findViewWithTag("1") != null);
        assertEquals("Springfield, Illinois, United States", ((TextView) container().findViewWithTag("0")).getText().toString());
        assertEquals("Springfield, Missouri, United States", ((TextView) container().findViewWithTag("1")).getText().toString());

        container().findViewWithTag("1").performClick();
        idle();
        SharedPreferences prefs = SettingsManager.getPrefs();
        assertEquals("Springfield, Missouri, United States", prefs.getString("locationName", ""));
        // The title form drops the country: "Springfield, Missouri, United States" is stored as
        // "Springfield, Missouri"; the coordinates are stored as strings.
        assertEquals("Springfield, Missouri", prefs.getString("titleLocationName", ""));
        assertEquals("37.209", prefs.getString("latitude", ""));
        assertEquals("-93.2923", prefs.getString("longitude", ""));
        // getDialog is null once picking a row has dismissed the dialog.
        assertNull(dialog.getDialog());
    }

    @Test
    public void unknownPlaceSaysNothingFoundAndAnEmptySearchStartsNone() throws Exception {
        search("Atlantis");
        waitFor(() -> shows(app.getString(R.string.noAddressFound)));

        // An empty query closes the dialog and stores an empty name with no coordinates instead of
        // searching.
        search("");
        idle();
        assertNull(dialog.getDialog());
        // The default "?" tells an empty string that was stored apart from a missing key.
        assertEquals("", SettingsManager.getPrefs().getString("locationName", "?"));
        assertFalse(SettingsManager.getPrefs().contains("latitude"));
    }

    @Test
    public void theDialogShownAgainAfterTheBackgroundKeepsOneForm() throws Exception {
        search("Atlantis");
        waitFor(() -> shows(app.getString(R.string.noAddressFound)));
        // Recorded so that a form rebuilt twice after the restart would show up as extra children.
        int shown = container().getChildCount();
        controller.pause().stop();
        controller.start().resume();
        idle();
        assertEquals(shown, container().getChildCount());
        assertTrue(shows(app.getString(R.string.noAddressFound)));
    }

    @Test
    public void stopEndsTheSearch() throws Exception {
        // Each server reply is held back 1.5 s, so stop is pressed while the request is still
        // open.
        server.setDelayMillis(1500);
        search("Madrid");
        dialog.getDialog().findViewById(ViewIds.stopButton).performClick();
        // The cancel line appears at once, with no idling.
        assertTrue(shows(app.getString(R.string.searchCanceled)));

        // Waiting past the 1.5 s delay lets the late reply arrive; after idling, the canceled line
        // stays, no row tagged "0" exists and no coordinates are stored.
        Thread.sleep(2500);
        idle();
        assertTrue(shows(app.getString(R.string.searchCanceled)));
        assertNull(container().findViewWithTag("0"));
        assertFalse(SettingsManager.getPrefs().contains("latitude"));
    }
}
