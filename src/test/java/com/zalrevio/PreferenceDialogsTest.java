/*
 * Exercises the settings' own dialogs through helpers shared from SettingsTest: prepareApp returns
 * the preferences, openSettings builds the settings activity, openSubScreen and tap reach a
 * preference, and await polls. setUp registers a dynamic proxy as the settings' launcher callbacks
 * and records each call as a "name[args]" string, so tests can assert exactly what the wallpaper
 * would be told. Each dialog is taken with ShadowDialog.getLatestDialog right after the tap that
 * opens it, and app rows are found by label with findRow. The folder tests use FoldersDbTest to
 * install apps and to wait for folder rows written on a background thread.
 */
package com.zalrevio;

import static com.zalrevio.SettingsTest.await;
import static com.zalrevio.SettingsTest.idle;
import static com.zalrevio.SettingsTest.openSettings;
import static com.zalrevio.SettingsTest.openSubScreen;
import static com.zalrevio.SettingsTest.shownScreen;
import static com.zalrevio.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import app.folders.FoldersDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings' own dialogs: button slots, button style, theme and background, About. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceDialogsTest {

    private SharedPreferences prefs;
    /**
     * Callback calls in order, for example "setTheme[4, 4, 3, 1]"; a test clears it before
     * checking a second round.
     */
    private final List<String> callbacks = new ArrayList<>();
    private SettingsManager.LauncherCallbacks recorder; // held here: SettingsManager keeps it weakly

    @Before
    public void setUp() {
        prefs = SettingsTest.prepareApp();
        // What the wallpaper registers to receive the settings' changes, recorded as "name[args]".
        recorder = (SettingsManager.LauncherCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SettingsManager.LauncherCallbacks.class},
                        (proxy, method, args) -> {
                            // Object methods are answered here and not recorded: equals compares
                            // identity, hashCode is always 1 and toString returns "callbacks", so
                            // only interface calls reach the list.
                            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals")
                                    ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "callbacks";
                            // A call with no arguments gets null args, which Arrays.toString
                            // records as the method name followed by "null".
                            callbacks.add(method.getName() + Arrays.toString(args));
                            return null;
                        });
        // Registered before any settings screen opens, so the callbacks from every action in the
        // test are recorded.
        SettingsManager.getInstance(AppHost.app()).setLauncherCallbacks(recorder);
    }

    @After
    public void tearDown() {
        SettingsTest.releaseApp();
    }

    private static Dialog openSlot(WPPreferencesActivity activity, int slot) {
        // The key is "buttonText" plus the slot, so slot 3 taps "buttonText3"; the slot editor is
        // then the latest dialog.
        tap(openSubScreen(activity, "buttonsScreen"), "buttonText" + slot);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The row of the app list that shows this label (the list builds its rows in code). */
    private static View findRow(View view, String label) {
        // Depth first: a ViewGroup is the row when one of its direct children is a plain TextView
        // with the label; otherwise its children are searched in order and the first match is
        // returned, or null if none matches.
        if (view instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) view;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                // The exact class check skips subclasses, so the caption EditText holding "Clock"
                // is never taken for the row.
                if (child.getClass() == TextView.class && label.equals(((TextView) child).getText().toString())) return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void assignAnotherAppToAButton() throws Exception {
        ComponentName clock = FoldersDbTest.installApp("com.example.clock", "Clock", false);
        WPPreferencesActivity activity = openSettings("s101");
        Dialog dialog = openSlot(activity, 3);

        Spinner spinner = dialog.findViewById(ViewIds.type_spinner);
        String[] types = activity.getResources().getStringArray(ArrayIds.button_types);
        assertEquals(types.length, spinner.getAdapter().getCount());
        assertEquals(2, spinner.getSelectedItemPosition()); // slot 3 starts as "another app"

        // OK with no app chosen yet is refused: it opens the app list and stores nothing.
        dialog.findViewById(ViewIds.ok_button).performClick();
        assertFalse(prefs.contains("appSelected3"));
        assertFalse(prefs.contains("anotherAppIntent3"));
        // The app list fills in asynchronously, so the test waits for the Clock row to appear.
        await(() -> findRow(dialog.getWindow().getDecorView(), "Clock") != null);

        // Picking a row copies the app's label into the caption field.
        findRow(dialog.getWindow().getDecorView(), "Clock").performClick();
        EditText caption = dialog.findViewById(ViewIds.name_edit_text);
        assertEquals("Clock", caption.getText().toString());
        dialog.findViewById(ViewIds.ok_button).performClick();
        idle();

        // The slot stores the spinner position as its type and the app's intent as an intent: URI,
        // parsed back here to compare the component.
        assertEquals(2, prefs.getInt("appSelected3", -1));
        assertEquals("Clock", prefs.getString("anotherAppName3", null));
        Intent stored = Intent.parseUri(prefs.getString("anotherAppIntent3", null), Intent.URI_INTENT_SCHEME);
        assertEquals(clock, stored.getComponent());
        assertEquals("Clock", prefs.getString("buttonText3", null));
        // The last callback starts with the slot, the type and the caption, followed by the
        // intent's text form.
        assertTrue(callbacks.get(callbacks.size() - 1).startsWith("setButton[3, 2, Clock, Intent"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void assignAFolderToAButton() throws Exception {
        ComponentName mail = FoldersDbTest.installApp("com.example.mail", "Mail", false);
        FoldersDbHelper helper = SettingsManager.getInstance(AppHost.app()).getFoldersDbHelper();
        FoldersDbTest.reload(helper);
        WPPreferencesActivity activity = openSettings("s101");
        Dialog dialog = openSlot(activity, 4);

        ((Spinner) dialog.findViewById(ViewIds.type_spinner)).setSelection(3);
        // Lets the spinner's selection listener run, which opens the app list with check boxes.
        idle();
        // Choosing "folder" opens the app list with check boxes; OK there ends the choice.
        await(() -> findRow(dialog.getWindow().getDecorView(), "Mail") != null);
        View row = findRow(dialog.getWindow().getDecorView(), "Mail");
        ((CheckBox) ((ViewGroup) row).getChildAt(0)).setChecked(true);
        // This OK closes only the app list; the slot dialog stays open and counts the checked
        // apps, "1 " plus the suffix for one app.
        dialog.findViewById(ViewIds.ok_button).performClick();
        idle();
        assertEquals("1 " + activity.getString(StringIds.apps_suffix),
                ((TextView) dialog.findViewById(ViewIds.apps_count_text)).getText().toString());

        ((EditText) dialog.findViewById(ViewIds.name_edit_text)).setText("Post");
        // The second OK saves the slot with the caption "Post" as both folder name and button
        // text.
        dialog.findViewById(ViewIds.ok_button).performClick();
        idle();
        assertEquals(3, prefs.getInt("appSelected4", -1));
        assertEquals("Post", prefs.getString("folderName4", null));
        assertEquals("Post", prefs.getString("buttonText4", null));
        // The folder is written on a thread of its own.
        assertEquals(1, FoldersDbTest.awaitStored(4, 1).size());
    }

    /** The folder's own settings entry (AppsFolderActivity, s109) on a slot that is not a folder yet. */
    @Test
    public void folderSettingsMakeAFolderOfAnotherAppSlot() throws Exception {
        FoldersDbTest.installApp("com.example.mail", "Mail", false);
        FoldersDbHelper helper = SettingsManager.getInstance(AppHost.app()).getFoldersDbHelper();
        FoldersDbTest.reload(helper);
        // Started with these extras, the activity opens slot 4's folder app list at once, without
        // any navigation.
        WPPreferencesActivity activity = Robolectric.buildActivity(WPPreferencesActivity.class,
                new Intent(AppHost.app(), WPPreferencesActivity.class).putExtra("s109", true).putExtra("s1010", 4)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> findRow(dialog.getWindow().getDecorView(), "Mail") != null);
        ((CheckBox) ((ViewGroup) findRow(dialog.getWindow().getDecorView(), "Mail")).getChildAt(0)).setChecked(true);
        // The first OK ends the app choice and the second saves the slot, which turns it into a
        // folder (type 3).
        dialog.findViewById(ViewIds.ok_button).performClick();
        idle();
        dialog.findViewById(ViewIds.ok_button).performClick();
        idle();
        assertEquals(3, prefs.getInt("appSelected4", -1));
        // The folder is written on a thread of its own.
        assertEquals(1, FoldersDbTest.awaitStored(4, 1).size());
        // Saving from this direct entry also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slotSixOffersAllAppsOnlyWhenThisIsTheHomeApp() {
        // As default home, the spinner uses the button_types_launcher list, and the slot opened by
        // tapping buttonText5 starts at position 4.
        AppHost.setDefaultHome(true);
        WPPreferencesActivity activity = openSettings("s101");
        Dialog dialog = openSlot(activity, 5);
        Spinner spinner = dialog.findViewById(ViewIds.type_spinner);
        assertEquals(activity.getResources().getStringArray(ArrayIds.button_types_launcher).length,
                spinner.getAdapter().getCount());
        assertEquals(4, spinner.getSelectedItemPosition());
    }

    @Test
    public void pickingAButtonStyleStoresIt() {
        WPPreferencesActivity activity = openSettings("s101");
        PreferenceFragmentCompat buttons = openSubScreen(activity, "buttonsScreen");
        tap(buttons, "buttonsAppearance");
        // One Cancel, the dialog's own, and it closes the dialog without a change.
        androidx.appcompat.app.AlertDialog cancelled = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The style dialog has no cancelButton view; its only Cancel is the AlertDialog's negative
        // button.
        assertNull(cancelled.findViewById(ViewIds.cancelButton));
        cancelled.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(cancelled.isShowing());
        assertFalse(prefs.contains("buttonsType"));
        assertFalse(activity.isFinishing());

        // The second time the style dialog opens, an item is picked.
        tap(buttons, "buttonsAppearance");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ViewIds.buttonsType1301).performClick();
        // Clicking the 1301 item stores it at once, with no OK step, then closes the dialog and
        // finishes the activity; 602 is only the fallback for a missing key.
        assertEquals(1301, prefs.getInt("buttonsType", 602));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingAFreeThemeSetsItThroughTheCallbacks() throws Exception {
        WPPreferencesActivity activity = openSettings("s101");
        tap(shownScreen(activity), "chooseBackground");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saves an image of the background dialog under the name "settings-background".
        SettingsTest.screenshotDialog(dialog, "settings-background");
        dialog.findViewById(ViewIds.themeItem4).performClick();
        idle();
        // The free item sends exactly one setTheme call and closes everything.
        assertEquals(Arrays.asList("setTheme[4, 4, 3, 1]"), callbacks);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        // An item with two variants asks which one and sends the chosen variant's place.
        callbacks.clear();
        WPPreferencesActivity again = openSettings("s101");
        tap(shownScreen(again), "chooseBackground");
        // This item has two variants, so a choice dialog follows; its negative button picks a
        // variant, which shows up in the callback's arguments.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.themeItem1000011).performClick();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("setTheme[18, 100011, 8, 1]"), callbacks);
    }

    @Test
    public void fullVersionItemsStayLockedWhileUnpaid() {
        WPPreferencesActivity activity = openSettings("s101");
        tap(shownScreen(activity), "chooseBackground");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String suffix = activity.getString(StringIds.fullVersionSuffix);

        Button ownPicture = dialog.findViewById(ViewIds.toggleButton);
        // Items locked to the full version carry the full-version suffix in their label.
        assertTrue(ownPicture.getText().toString().endsWith(suffix));
        ownPicture.performClick();
        // Tapping a locked item opens a separate prompt dialog instead of acting on the item.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, prompt);
        assertTrue(prompt.isShowing());
        // The settings button is hidden, and clicking it anyway starts no activity anywhere in the
        // app.
        assertEquals(View.GONE, dialog.findViewById(ViewIds.settingsButtonOne).getVisibility());
        dialog.findViewById(ViewIds.settingsButtonOne).performClick();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        CheckBox systemWallpaper = dialog.findViewById(ViewIds.systemWallpaperCheckBox);
        // The check box refuses to turn on and no preference is written.
        systemWallpaper.performClick();
        assertFalse(systemWallpaper.isChecked());
        assertFalse(prefs.contains("showSystemWallpaper"));

        // The wallpaper editor still opens, but with fullVersion false; the true default makes a
        // missing extra fail the check.
        dialog.findViewById(ViewIds.wallpaperButton).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Choose3dBackgroundActivity.class.getName(), editor.getComponent().getClassName());
        assertFalse(editor.getBooleanExtra("fullVersion", true));
        // None of these locked actions reached the wallpaper callbacks.
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void aboutShowsTheFreeVersion() throws Exception {
        WPPreferencesActivity activity = openSettings("s101");
        tap(shownScreen(activity), "about");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView version = dialog.findViewById(ResId.version_text);
        assertTrue(version.getText().toString().startsWith(activity.getString(ResString.version_prefix)));
        assertTrue(version.getText().toString().endsWith(activity.getString(ResString.version_free)));
        SettingsTest.screenshotDialog(dialog, "settings-about");

        // Its purchase button finds no store: the full version stays unpaid.
        Button buy = dialog.findViewById(ResId.close_button);
        assertNotNull(buy);
        buy.performClick();
        idle();
        // The purchase attempt closes the About dialog and leaves the app unpaid, with no PData
        // stored.
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFullVersionPurchased());
        assertFalse(prefs.contains("PData"));
    }
}
