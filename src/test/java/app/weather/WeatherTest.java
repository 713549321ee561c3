/*
 * Drives the weather chain end to end under Robolectric against a local stub server whose URL goes
 * in the zalrevio.server system property. A dynamic proxy takes the holder's place: it records
 * every call name, with its first argument when that is a string, and keeps each WeatherData
 * passed to setWeatherInfo. Each test sets preferences, starts a check, then idles the main looper
 * and sleeps in turns until the expected result shows up, draining the worker thread between
 * checks. Setup and teardown start and stop the server and release the singletons around every
 * test.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zalrevio.JavaCrypt;
import com.zalrevio.R;
import com.zalrevio.SettingsManager;
import com.zalrevio.Variables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.weather.WeatherServer;

/**
 * The weather chain (WeatherChecker, WeatherLocationTask, WeatherValidatorTask, LicenseValidator and
 * the three providers) against the weather stub server; a recording LauncherCallbacks stands in for
 * the renderer holder.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private WeatherServer server;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Copy-on-write lists, since the proxy may record from the worker thread while the test thread
     * reads.
     */
    private final List<WeatherData> received = new CopyOnWriteArrayList<>();
    /**
     * Entries look like showToast:text for calls whose first argument is a string, and a bare name
     * such as disableFullVersion otherwise.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private SettingsManager.LauncherCallbacks holder;

    @Before
    public void setUp() throws Exception {
        // Started first, so the zalrevio.server property is set before any app object is created.
        startServer();
        app = RuntimeEnvironment.getApplication();
        // The app loads its native library (through Variables) when it starts.
        Variables.getInstance();
        SettingsManager manager = SettingsManager.getInstance(app);
        holder = (SettingsManager.LauncherCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SettingsManager.LauncherCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setWeatherInfo")) {
                        received.add((WeatherData) args[0]);
                    }
                    calls.add(method.getName() + (args != null && args.length > 0 && args[0] instanceof String ? ":" + args[0] : ""));
                    // hashCode and equals get real answers so the proxy can be stored and
                    // compared; every other method returns null.
                    return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
                });
        manager.setLauncherCallbacks(holder);
        prefs = SettingsManager.getPrefs();
        // A recent purchase check: the saved (empty) proof is used without asking Billing.
        SettingsManager.putLongPref("valueString1Timestamp", System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // The checker is released and the worker drained before SettingsManager is released and
        // the server stopped, so no queued task runs against them.
        WeatherChecker.getInstance().release();
        drainWorker();
        SettingsManager.peekInstance().release();
        server.stop();
        // Cleared so the next test's startServer sets its own URL.
        System.clearProperty("zalrevio.server");
    }

    private void startServer() throws Exception {
        server = WeatherServer.start(0, Paths.get("stubs/weather-server/places.txt"));
        // Read by the weather chain to find the stub; written again each time the server starts.
        System.setProperty("zalrevio.server", server.url());
    }

    /** Starts a check as WPRenderer.requestWeatherUpdate does (automatic = locationName empty). */
    private void check(boolean automatic, boolean celsius, boolean showErrors) {
        // Only the automatic, showErrors and celsius flags vary between tests; the main looper is
        // idled so whatever the call posts there runs before the test goes on.
        WeatherChecker.getInstance().checkWeather(-1L, System.currentTimeMillis(), showErrors, automatic, false, celsius, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPlace(double latitude, double longitude) {
        SettingsManager.putStringPref("latitude", String.valueOf(latitude));
        SettingsManager.putStringPref("longitude", String.valueOf(longitude));
        SettingsManager.putStringPref("locationName", "set by hand");
    }

    private void waitFor(BooleanSupplier done) {
        // Each wait is capped at 30 s; past that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper is idled on every pass so results posted there from the worker get
            // delivered while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs main-thread work queued just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WeatherData waitForInfo() {
        waitFor(() -> !received.isEmpty());
        // Only the first WeatherData counts, so callers clear the list before a check whose result
        // they read.
        return received.get(0);
    }

    /** Waits until the worker thread has run everything posted to it so far. */
    private void drainWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        // The worker looper runs messages in the order posted, so the latch only counts down after
        // everything queued before it.
        new Handler(SettingsManager.getWorkerLooper()).post(latch::countDown);
        // Polling the latch through waitFor keeps idling the main looper between 10 ms waits,
        // under the same 30 s limit.
        waitFor(() -> {
            try {
                return latch.await(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void automaticLocationStoresThePlaceAndFetchesItsWeather() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        here.setAltitude(23);
        // Only the passive provider has a last known fix, at Oslo's coordinates per the assertions
        // below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

        check(true, true, false);
        WeatherData info = waitForInfo();

        // The automatic check saves the fix as the place and the stub's name for it as the title.
        assertEquals("59.91", prefs.getString("latitude", ""));
        assertEquals("10.75", prefs.getString("longitude", ""));
        assertEquals("Oslo", prefs.getString("titleLocationName", ""));
        // Expected text is the stub's current temperature rounded, then the unit, e.g. 4.6 gives
        // 5°C.
        assertEquals(Math.round(server.temperatureNow("Oslo")) + "°C", info.getTemperature());
        assertEquals(app.getString(R.string.yn13), info.getCondition());
        assertEquals(6, info.getDates().length);
    }

    @Test
    public void eachProviderGivesThePlaceWeatherInTheChosenUnit() {
        setPlace(40.42, -3.70);
        // Rounded once in Celsius; the Fahrenheit expectation is derived from this rounded value.
        long celsius = Math.round(server.temperatureNow("Madrid"));
        for (String provider : new String[]{"1", "2", "3"}) {
            SettingsManager.putStringPref("weatherProvider", provider);
            for (boolean inCelsius : new boolean[]{true, false}) {
                // Cleared so waitForInfo returns this check's result, not the previous one.
                received.clear();
                check(false, inCelsius, false);
                WeatherData info = waitForInfo();
                // With celsius = 20: 20 * 1.8 + 32 = 68, so the expected text is 68°F.
                String expected = inCelsius ? celsius + "°C" : Math.round(celsius * 1.8f + 32) + "°F";
                assertEquals("provider " + provider, expected, info.getTemperature());
                assertEquals("provider " + provider, app.getString(R.string.yn1), info.getCondition());
                assertTrue("provider " + provider, info.getTomorrowTemperature().contains(inCelsius ? "°C" : "°F"));
                // Drained so the finished check's leftover worker tasks do not overlap the next
                // provider or unit.
                drainWorker();
            }
        }
    }

    @Test
    public void failedFetchHandsNothingOnAndTheNextCheckStillWorks() throws Exception {
        // The nearest place of the stub has no weather data: each provider answers with its error.
        setPlace(78.22, 15.63);
        for (String provider : new String[]{"1", "2", "3"}) {
            SettingsManager.putStringPref("weatherProvider", provider);
            check(false, true, false);
            // Each failing check is drained before the next provider is set, and nothing is
            // asserted per provider; the later checks show the chain still works.
            drainWorker();
        }
        setPlace(59.91, 10.75);
        SettingsManager.putStringPref("weatherProvider", "1");
        // With the server stopped the fetch fails, and draining the worker makes sure it has ended
        // before received is checked.
        server.stop();
        check(false, true, false);
        drainWorker();
        assertTrue(received.isEmpty());

        // A new stub is started and its URL set again, and the next check succeeds with the same
        // checker instance.
        startServer();
        check(false, true, false);
        assertEquals(Math.round(server.temperatureNow("Oslo")) + "°C", waitForInfo().getTemperature());
    }

    @Test
    public void noLocationSetsTheOfflineStatusUsesTheSavedPlaceAndOfflineDeviceIsNotChecked() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String noLocation = "showToast:" + app.getString(R.string.locationErrorTitle) + ": \n\n" + app.getString(R.string.locationUnavailable);
        // No fix anywhere: the location task waits for updates until a user-requested check ends it.
        check(true, true, false);
        // The first check must be waiting on the ready live data before the second, user-requested
        // check arrives.
        waitFor(() -> SettingsManager.peekInstance().getReadyLiveData().hasObservers());
        check(true, true, true);
        waitFor(() -> WeatherChecker.getInstance().getStatus() == 2);
        assertTrue(calls.toString(), calls.contains(noLocation));
        drainWorker();

        // Once a place is saved, the same failure says it is used and fetches its weather.
        setPlace(59.91, 10.75);
        check(true, true, false);
        waitFor(() -> SettingsManager.peekInstance().getReadyLiveData().hasObservers());
        check(true, true, true);
        assertEquals(Math.round(server.temperatureNow("Oslo")) + "°C", waitForInfo().getTemperature());
        // The same toast now ends with the saved-location notice, joined by a blank line.
        assertTrue(calls.toString(), calls.contains(noLocation + "\n\n" + app.getString(R.string.usingSavedLocation)));
        drainWorker();
        received.clear();

        // No active network, so the checker shows the offline toast and hands on no weather.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        check(false, true, true);
        drainWorker();
        assertTrue(calls.contains("showToast:" + app.getString(R.string.deviceOffline)));
        assertTrue(received.isEmpty());
    }

    @Test
    public void polarPlaceGivesItsWeatherAndTheSunStateOfTheHour() {
        // The sun neither rises nor sets at the pole, so no sun times come; the renderer then goes
        // by the day (enabled) and night (visible) flags.
        setPlace(-90.0, 0.0);
        // Read from the stub at run time, so the test holds whether the sun is up at the pole now
        // or not.
        boolean sunUp = server.sunUpNow("South Pole");
        for (String provider : new String[]{"1", "2"}) {
            SettingsManager.putStringPref("weatherProvider", provider);
            received.clear();
            check(false, true, false);
            WeatherData info = waitForInfo();
            assertEquals("provider " + provider, Math.round(server.temperatureNow("South Pole")) + "°C", info.getTemperature());
            assertEquals("provider " + provider, 0L, info.getSunset());
            assertEquals("provider " + provider, sunUp, info.isPolarDay());
            assertEquals("provider " + provider, !sunUp, info.isPolarNight());
            drainWorker();
        }
    }

    @Test
    public void unpaidWeatherStillArrivesAndFullVersionStaysOff() {
        // Eight hours since the last check and a stored purchase: Billing is asked and has none.
        SettingsManager.putLongPref("valueString1Timestamp", 0L);
        // A stored purchase record that Billing will not confirm; afterwards it must be gone.
        SettingsManager.putStringPref("PData", "{\"productId\":\"full\"}");
        SettingsManager.putStringPref("PSign", "c2lnbmF0dXJl");
        setPlace(40.42, -3.70);

        check(false, true, false);
        WeatherData info = waitForInfo();

        assertEquals(app.getString(R.string.yn1), info.getCondition());
        // The holder is told to turn the full version off and every stored purchase key is
        // removed.
        assertTrue(calls.contains("disableFullVersion"));
        assertFalse(prefs.contains("PData"));
        assertFalse(prefs.contains("PSign"));
        assertFalse(prefs.contains("valueString1"));
        assertNotNull(info.getDates());
    }

    @Test
    public void expiredPurchaseProofIsDroppedAndOnlyThePlaceholderShown() {
        // A saved proof older than 25 hours (its signature is never reached).
        long old = System.currentTimeMillis() - 26 * 3600000L;
        SettingsManager.putStringPref("valueString1", JavaCrypt.getInstance().encrypt(
                "{}_space_c2ln_space_" + old + "_space_id", Variables.getInstance().decryptPairB(app)));
        setPlace(40.42, -3.70);

        check(false, true, false);
        WeatherData info = waitForInfo();

        // The placeholder has the default label, an empty temperature and a sunrise of -9999.
        assertEquals(app.getString(R.string.defaultLabel), info.getCondition());
        assertEquals("", info.getTemperature());
        assertEquals(-9999L, info.getSunrise());
        // Both the proof and its check timestamp are deleted, while disableFullVersion is not
        // called on this path.
        assertFalse(prefs.contains("valueString1"));
        assertFalse(prefs.contains("valueString1Timestamp"));
        assertFalse(calls.contains("disableFullVersion"));
    }
}
