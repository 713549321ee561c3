/*
 * Opens AppsFolderActivity for a folder stored through FoldersDbTest's helpers and checks its
 * cells, badges, taps, title and long-press menu. setUp installs two apps and stores folder 0 with
 * three entries, one of them a component that was never installed, then reloads the helper. Each
 * test builds the activity through open from a FolderVariables extra and finds the cells as the
 * tagged views under the grid. It then checks the intents, toasts, broadcasts and database state
 * that follow. The removal test also waits for a folders-changed callback before reading what was
 * stored.
 */
package com.zalrevio;

import static com.zalrevio.FoldersDbTest.installApp;
import static com.zalrevio.FoldersDbTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.folders.FoldersDbHelper;
import com.zalrevio.badge.BadgeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The folder popup: its cells, taps, title and long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class AppsFolderTest {

    private Application app;
    private FoldersDbHelper helper;
    private ComponentName alpha;
    private ComponentName beta;
    /**
     * Never installed, so its cell, stored under the name Gamma, cannot be started.
     */
    private final ComponentName gone = new ComponentName("com.example.gone", "com.example.gone.Main");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        helper = SettingsManager.getInstance(app).getFoldersDbHelper();
        alpha = installApp("com.example.alpha", "Alpha", false);
        beta = installApp("com.example.beta", "Beta", true);
        // The folder holds gone, beta and alpha in that order under the names Gamma, Beta and
        // Alpha; the popup lists them as Alpha, Beta, Gamma, and removal keeps the stored order of
        // the rest. Alpha and Beta differ in installApp's last argument, which gives them
        // different long-press menus.
        FoldersDbTest.storeFolder(helper, 0, "Tools", new String[] {"Gamma", "Beta", "Alpha"}, gone, beta, alpha);
        FoldersDbTest.reload(helper);
    }

    /** Starts the popup for a button as the launcher does for a folder button tap. */
    private AppsFolderActivity open(int buttonId, BadgeInfo... badges) {
        // Only the button id and the badge list vary between tests; button 0 holds the stored
        // folder and button 5 has none.
        FolderVariables variables = new FolderVariables(buttonId, "Tools", Color.WHITE, true, 1.0f,
                false, 1500, false, Arrays.asList(badges));
        Intent intent = new Intent(app, AppsFolderActivity.class)
                .putExtra("s115", variables).putExtra("s105", new FolderInfo());
        return Robolectric.buildActivity(AppsFolderActivity.class, intent).setup().get();
    }

    private static void collectCells(View view, List<View> cells) {
        // Any view with a tag counts as a cell, and the search is depth first, so the cell order
        // follows the layout order.
        if (view.getTag() != null) cells.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectCells(((ViewGroup) view).getChildAt(i), cells);
        }
    }

    private static List<View> cells(AppsFolderActivity activity) {
        List<View> cells = new ArrayList<>();
        collectCells(activity.findViewById(R.id.grid_layout), cells);
        return cells;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private AlertDialog longPress(View cell) {
        // The long click must be handled, and the menu is then taken as the latest alert dialog
        // shown.
        assertTrue(cell.performLongClick());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    @Test
    public void opensWithOneCellPerAppAndItsBadge() {
        // Alpha gets a count of 5 and Beta -999; the asserts show 5 as text with an image, -999 as
        // an image with empty text, and no badge image for Gamma, which has no BadgeInfo.
        AppsFolderActivity activity = open(0, new BadgeInfo("com.example.alpha", null, 5, false),
                new BadgeInfo("com.example.beta", null, -999, false));
        List<View> cells = cells(activity);
        assertEquals(3, cells.size());
        assertEquals("Tools", ((TextView) activity.findViewById(R.id.folder_title)).getText().toString());
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"),
                Arrays.asList(text(cells.get(0), R.id.cell_text), text(cells.get(1), R.id.cell_text), text(cells.get(2), R.id.cell_text)));
        for (View cell : cells) {
            // Every cell, the uninstalled Gamma included, gets a BitmapDrawable icon.
            assertTrue(((ImageView) cell.findViewById(R.id.cell_image)).getDrawable() instanceof BitmapDrawable);
        }
        // Alpha has a count, Beta a dot, Gamma nothing
        assertEquals("5", text(cells.get(0), R.id.badge_text));
        assertNotNull(((ImageView) cells.get(0).findViewById(R.id.badge_image)).getDrawable());
        assertEquals("", text(cells.get(1), R.id.badge_text));
        assertNotNull(((ImageView) cells.get(1).findViewById(R.id.badge_image)).getDrawable());
        assertNull(((ImageView) cells.get(2).findViewById(R.id.badge_image)).getDrawable());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapStartsTheApp() {
        AppsFolderActivity activity = open(0);
        // Cell 0 is Alpha, so its component is started in a new task and the popup closes.
        cells(activity).get(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(alpha, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appThatNoLongerResolvesShowsNotFound() {
        AppsFolderActivity activity = open(0);
        // Cell 2 is Gamma, whose component is not installed; the tap toasts application_not_found,
        // starts nothing and still closes the popup.
        cells(activity).get(2).performClick();
        assertEquals(app.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    private void assertFolderSettingsOpened(int buttonId) {
        // Pops the next started activity, so it is called once per settings start; that start must
        // carry s109 true and the folder's button id under s1010.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WPPreferencesActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("s109", false));
        assertEquals(buttonId, started.getIntExtra("s1010", -1));
    }

    @Test
    public void emptyFolderSaysSoAndOpensItsSettings() {
        // Button 5 has no stored folder, so opening it toasts folder_is_empty, starts the folder
        // settings at once and finishes.
        AppsFolderActivity activity = open(5);
        assertEquals(app.getString(R.string.folder_is_empty), ShadowToast.getTextOfLatestToast());
        assertFolderSettingsOpened(5);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleOpensTheFolderSettings() {
        AppsFolderActivity activity = open(0);
        activity.findViewById(R.id.title_layout).performClick();
        assertFolderSettingsOpened(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressMenuOfUserAndSystemApps() {
        List<View> cells = cells(open(0));
        // Alpha gets the four actions_uninstall items and Beta the three actions_permanent items;
        // the length checks pin the item indexes used below, with 3 as uninstall and 2 as remove.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.actions_uninstall)), items(longPress(cells.get(0))));
        assertEquals(4, app.getResources().getStringArray(R.array.actions_uninstall).length);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.actions_permanent)), items(longPress(cells.get(1))));
        assertEquals(3, app.getResources().getStringArray(R.array.actions_permanent).length);
    }

    @Test
    public void detailsShortcutAndUninstallItems() {
        // Clears the started-activity queue so the intent read next is the one started by item 0.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(longPress(cells(open(0)).get(0))).clickOnItem(0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.alpha", details.getDataString());

        // Item 1 on Beta broadcasts ipc_launcher_action with installShortcut, Beta's name, an
        // intent for its component and an icon; the last broadcast in the list is the one read.
        shadowOf(longPress(cells(open(0)).get(1))).clickOnItem(1);
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("ipc_launcher_action", shortcut.getAction());
        assertTrue(shortcut.getBooleanExtra("installShortcut", false));
        assertEquals("Beta", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(beta, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // The uninstall item needs an activity that handles ACTION_UNINSTALL_PACKAGE for a
        // package: URI, so an installer is registered with that action, the default category and
        // the package scheme; without it the next test gets error_while_uninstalling.
        ComponentName uninstaller = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Uninstall");
        IntentFilter filter = new IntentFilter(Intent.ACTION_UNINSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(uninstaller);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(uninstaller, filter);
        shadowOf(longPress(cells(open(0)).get(0))).clickOnItem(3);
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.alpha", uninstall.getDataString());
    }

    @Test
    public void uninstallWithoutAnUninstallerSaysSo() {
        // No uninstaller is registered in this test, so choosing item 3 on Alpha shows the error
        // toast.
        shadowOf(longPress(cells(open(0)).get(0))).clickOnItem(3);
        assertEquals(app.getString(R.string.error_while_uninstalling), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeTakesTheAppOutOfFolderAndDatabase() throws Exception {
        // The callbacks are registered before the popup opens so the folders-changed call made by
        // the removal is not missed.
        FoldersDbTest.Callbacks callbacks = FoldersDbTest.Callbacks.register();
        AppsFolderActivity activity = open(0);
        // Item 2 on Alpha removes it: the helper's folder changes at once, the database copy is
        // checked only after onFoldersChanged arrives, and the reopened popup has two cells.
        shadowOf(longPress(cells(activity).get(0))).clickOnItem(2);
        assertTrue(activity.isFinishing());
        assertEquals(names(beta, gone), helper.getFolder(0));
        callbacks.await("onFoldersChanged");
        assertEquals(names(beta, gone), FoldersDbTest.stored(0));
        assertEquals(2, cells(open(0)).size());
    }
}
