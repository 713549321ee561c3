/*
 * Drives the settings activity under Robolectric and checks what each screen shows and what a
 * change leaves in the shared preferences. The static helpers prepare the app state, run the
 * paused main looper, open the activity with one boolean extra, tap entries and write screenshots.
 * Each step of a test goes through idle so fragment transactions and posted work finish before the
 * next check. Every test starts from preferences cleared by prepareApp and ends with releaseApp,
 * so no manager or stored value carries over into the next test.
 */
package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The settings activity as MainActivity opens it (s101): its screens and what a change stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // ---- helpers shared with PreferenceDialogsTest and RemindersTest ----

    /** The app state the settings need (SettingsManager) with both reminders already answered. */
    static SharedPreferences prepareApp() {
        Variables.getInstance(); // loads the native library, as the wallpaper does at its start
        // The manager is created here, before the static getPrefs below reads from it.
        SettingsManager.getInstance(AppHost.app());
        SharedPreferences prefs = SettingsManager.getPrefs();
        // commit writes synchronously, so the cleared state and both reminder answers are in place
        // before any activity reads them.
        prefs.edit().clear().putInt("assessmentState", 1)
                .putLong("considerPurchaseTimeStamp", System.currentTimeMillis()).commit();
        return prefs;
    }

    /**
     * peekInstance is null when nothing created a manager, for example when a test already
     * released it and nothing since created a new one.
     */
    static void releaseApp() {
        SettingsManager manager = SettingsManager.peekInstance();
        if (manager != null) manager.release();
    }

    /** Runs what is due on the main looper, frames and posted work included. */
    static void idle() {
        // The main looper is paused under Robolectric; this advances its clock by 50 ms, so work
        // posted with a delay up to 50 ms runs and later work waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each giving 50 ms of looper time and 20 ms of real time for
        // background threads to post back; the assert after the loop fails if the condition still
        // does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * setup runs the activity through create, start and resume; idle then lets the first screen's
     * fragment commit. The extra is set to true, as with s101 from MainActivity.
     */
    static WPPreferencesActivity openSettings(String extra) {
        Intent intent = new Intent(AppHost.app(), WPPreferencesActivity.class).putExtra(extra, true);
        WPPreferencesActivity activity =
                Robolectric.buildActivity(WPPreferencesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static PreferenceFragmentCompat shownScreen(WPPreferencesActivity activity) {
        // The screen shown is the fragment in the content container; the cast throws
        // ClassCastException if another kind of fragment is there.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragmentCompat) fragment;
    }

    /** Taps an entry as the list would and lets the fragment or dialog it opens come up. */
    static void tap(PreferenceFragmentCompat screen, String key) {
        Preference preference = screen.findPreference(key);
        // The key is the failure message, so a missing entry names itself.
        assertNotNull(key, preference);
        preference.performClick();
        idle();
    }

    /** Opens a sub-screen through its entry (app:fragment) and returns the screen shown then. */
    static PreferenceFragmentCompat openSubScreen(WPPreferencesActivity activity, String key) {
        tap(shownScreen(activity), key);
        // Read again after the tap, because opening the sub-screen replaces the fragment in the
        // container.
        return shownScreen(activity);
    }

    /** Opens the settings as MainActivity does and writes target/screens/settings.png. */
    static File screenshotSettings() throws Exception {
        // Makes sure the manager exists before the activity starts.
        SettingsManager.getInstance(AppHost.app());
        return AppHost.screenshot(openSettings("s101"), "settings");
    }

    /** Draws a dialog's window into target/screens/NAME.png. */
    static void screenshotDialog(Dialog dialog, String name) throws Exception {
        View view = dialog.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window not yet laid out gives a 1x1
        // image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screens.dir system property, when set, replaces the default folder; mkdirs does
        // nothing if it exists.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- tests ----

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = prepareApp();
    }

    @After
    public void tearDown() {
        // Releasing the manager lets the next test's prepareApp start from a new one.
        releaseApp();
    }

    @Test
    public void mainScreenAndEverySubScreenOpen() throws Exception {
        WPPreferencesActivity activity = openSettings("s101");
        PreferenceFragmentCompat main = shownScreen(activity);
        assertTrue(main instanceof WPPreferencesFragment);
        assertNotNull(main.findPreference("chooseBackground"));
        assertNotNull(main.findPreference("about"));
        AppHost.screenshot(activity, "settings");

        PreferenceFragmentCompat clock = openSubScreen(activity, "clockScreen");
        assertNotNull(clock.findPreference("textColorCode"));
        AppHost.screenshot(activity, "settings-clock");
        // Back to the main screen, so the next openSubScreen finds its entry there.
        activity.getSupportFragmentManager().popBackStackImmediate();

        PreferenceFragmentCompat weather = openSubScreen(activity, "weatherScreen");
        assertNotNull(weather.findPreference("locationName"));
        AppHost.screenshot(activity, "settings-weather");
        activity.getSupportFragmentManager().popBackStackImmediate();

        PreferenceFragmentCompat buttons = openSubScreen(activity, "buttonsScreen");
        assertTrue(buttons instanceof WPPreferencesButtonsFragment);
        assertNotNull(buttons.findPreference("buttonText9"));
        AppHost.screenshot(activity, "settings-buttons");
        activity.getSupportFragmentManager().popBackStackImmediate();

        // The donation entry is gone without a store (see donationEntryRemovedWithoutStore); the
        // screen itself opens the way the activity opens any entry's fragment.
        Preference donations = new Preference(activity);
        // A bare Preference carrying only the fragment's class name is enough for the activity to
        // show that screen.
        donations.setFragment(WPPreferencesDonationFragment.class.getName());
        activity.onPreferenceStartFragment(shownScreen(activity), donations);
        idle();
        PreferenceFragmentCompat donation = shownScreen(activity);
        assertTrue(donation instanceof WPPreferencesDonationFragment);
        assertNotNull(donation.findPreference("per_month_donation_500"));
        assertNotNull(donation.findPreference("donation_1"));
        AppHost.screenshot(activity, "settings-donations");
    }

    /**
     * In a process where nothing of the app ran yet: restored from recents (s101), or opened by
     * the system as the wallpaper's settings activity, which restarts itself with s101.
     */
    @Test
    public void settingsOpenInAProcessWhereNothingRanYet() {
        // With no manager, opening the activity is like a fresh process.
        releaseApp();
        WPPreferencesActivity activity = openSettings("s101");
        assertTrue(shownScreen(activity) instanceof WPPreferencesFragment);

        releaseApp();
        // Opened with the preview extra instead of s101, the activity finishes and starts itself
        // again with s101 set.
        WPPreferencesActivity bySystem = openSettings("android.service.wallpaper.PREVIEW_MODE");
        assertTrue(bySystem.isFinishing());
        assertTrue(shadowOf(bySystem).getNextStartedActivity().getBooleanExtra("s101", false));
    }

    @Test
    public void changedSettingsAreStoredUnderTheKeysTheCodeReads() {
        WPPreferencesActivity activity = openSettings("s101");
        PreferenceFragmentCompat weather = openSubScreen(activity, "weatherScreen");
        // A tap flips the two-state entry; the stored value goes from the default true to false.
        tap(weather, "isTemperatureInC");
        assertFalse(prefs.getBoolean("isTemperatureInC", true));
        chooseListItem(weather, "weatherProvider", "3");
        assertEquals("3", prefs.getString("weatherProvider", "1"));
        // Unlike the text style change below, these changes leave the activity open.
        assertFalse(activity.isFinishing());
        activity.getSupportFragmentManager().popBackStackImmediate();

        PreferenceFragmentCompat buttons = openSubScreen(activity, "buttonsScreen");
        // Scrolling binds the row, so its seek bar is in the list's view tree; findSeekBar takes
        // the first seek bar found depth-first.
        buttons.scrollToPreference("vibrationIntensity");
        idle();
        SeekBar seekBar = findSeekBar(buttons.getListView());
        // A right key press on a focused-less SeekBar moves it up by its key step, which stores a
        // larger value.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int stored = prefs.getInt("vibrationIntensity", 39);
        assertTrue(stored > 39);
        // The summary shows the stored value plus one: a stored 40 is shown as 41.
        assertEquals(String.valueOf(stored + 1), buttons.findPreference("vibrationIntensity").getSummary());
        activity.getSupportFragmentManager().popBackStackImmediate();

        PreferenceFragmentCompat clock = openSubScreen(activity, "clockScreen");
        tap(clock, "clockVisible");
        assertFalse(prefs.getBoolean("clockVisible", true));
        // A new text style closes the settings so the wallpaper shows it.
        chooseListItem(clock, "textColorCode", "2");
        assertEquals("2", prefs.getString("textColorCode", "7"));
        // The text style change closed the activity, as the comment above it says.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textStyleIsBlockedOnTheBlockingBackground() {
        // Stored before the activity opens, so the background place is known when the text style
        // entry is tapped.
        prefs.edit().putInt("backgroundBitmapPlace", 10014).commit();
        WPPreferencesActivity activity = openSettings("s101");
        PreferenceFragmentCompat clock = openSubScreen(activity, "clockScreen");
        tap(clock, "textColorCode");
        assertEquals(activity.getString(StringIds.backgroundPlaceBlocked), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // "7" is the fallback here, so the check passes only if nothing or 7 was stored; the
        // chosen style was not written.
        assertEquals("7", prefs.getString("textColorCode", "7"));
    }

    @Test
    public void donationEntryRemovedWithoutStore() {
        WPPreferencesActivity activity = openSettings("s101");
        PreferenceFragmentCompat main = shownScreen(activity);
        // Without a store, the donation entry is gone while the purchase entry stays.
        assertNull(main.findPreference("helpZalreVio"));
        assertNotNull(main.findPreference("purchaseFull"));
        // Buying with no store gives the "unavailable" answer and stores nothing.
        tap(main, "purchaseFull");
        assertFalse(activity.isFullVersionPurchased());
        assertFalse(prefs.contains("PData"));
        // The dialog left showing is the answer to the purchase attempt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void nullKeyAfterClearIsIgnored() {
        WPPreferencesActivity activity = openSettings("s101");
        // A null key is what Editor.clear passes to listeners; the activity must treat it as no
        // change and stay open.
        activity.onSharedPreferenceChanged(prefs, null);
        assertFalse(activity.isFinishing());
    }

    /**
     * Taps the list entry, then clicks the row in the dialog that matches the value.
     * findIndexOfValue turns a value such as "3" into its position in the entry list, and that
     * position is passed as both position and id.
     */
    private static void chooseListItem(PreferenceFragmentCompat screen, String key, String value) {
        tap(screen, key);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        androidx.preference.ListPreference preference = screen.findPreference(key);
        int index = preference.findIndexOfValue(value);
        list.performItemClick(null, index, index);
        idle();
    }

    /**
     * Depth-first search of the view tree; returns null when it holds no SeekBar.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
