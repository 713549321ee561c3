/*
 * Starts the Launcher the way Android starts a home app and checks what it does with taps, extras
 * and internal broadcasts. The static helpers homeIntent, startLauncher, ourWallpaperAndHome and
 * tap are shared with DoubleTapTest. startLauncher reads the private renderer and gives it a
 * 1080x1920 surface, so the WPRendererHolder singleton has sizes before any tap. tapButton turns a
 * button index into a tap at the middle of that button's area. Broadcasts go through send, which
 * limits them to this package and receivers holding the internal permission, then drains the
 * looper. tearDown destroys the holder between tests.
 */
package com.zalrevio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.zalrevio.AppsFolderActivity;
import com.zalrevio.FolderVariables;
import com.zalrevio.WPRenderer;
import com.zalrevio.WPRendererHolder;
import com.zalrevio.WallpaperUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen as Android starts it (HOME intent), with its renderer given a portrait surface
 * the way the GL thread would. Automatic weather checks are off (period 0).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by a test after startLauncher; tapButton and dragBoxAndPress need it.
     */
    private WPRendererHolder holder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("weatherAutoUpdatePeriodString", "0").commit();
    }

    @After
    public void tearDown() {
        WPRendererHolder current = WPRendererHolder.getInstanceNoCreate();
        if (current != null) current.onDestroy();
    }

    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName("com.zalrevio", Launcher.class.getName()));
    }

    /** Starts the Launcher as home and gives its renderer a 1080x1920 surface, as the GL thread does. */
    static Launcher startLauncher(Intent intent) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).setup().get();
        WPRenderer renderer = ReflectionHelpers.getField(launcher, "renderer");
        // No GL context exists in these tests, so null is passed for the GL and config arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        return launcher;
    }

    /**
     * This app's live wallpaper is set and its launcher is the home app (dual mode): the renderer
     * then shows the buttons in launcher mode.
     */
    static void ourWallpaperAndHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting a wallpaper component needs this permission; the method is then looked up by
        // reflection instead of being called directly.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.class.getMethod("setWallpaperComponent", ComponentName.class)
                .invoke(WallpaperManager.getInstance(app), new ComponentName(app, "com.zalrevio.WPService"));
        // Both conditions hold now, this app's wallpaper and its launcher as home, which is what
        // isDualModeActive checks.
        assertTrue(WallpaperUtils.isDualModeActive(app));
    }

    /** A finger down and up on the launcher window. */
    static void tap(Launcher launcher, float x, float y) {
        // Down and up 50 ms apart at one point, then an idle so handlers posted by the touch run
        // before the caller checks started activities.
        long now = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapButton(Launcher launcher, int index) {
        // The tap areas are computed again first so the arrays match the current surface; for
        // example xMin 100 and xMax 300 give a tap at x 200.
        holder.calculateButtonsTapArea();
        tap(launcher, (holder.getButtonXMin()[index] + holder.getButtonXMax()[index]) / 2,
                (holder.getButtonYMin()[index] + holder.getButtonYMax()[index]) / 2);
    }

    private ComponentName installApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // LAUNCHER makes the app show up as launchable; DEFAULT lets implicit intents resolve to
        // it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void startsAsTheHomeAppWithTheHolderInLauncherMode() {
        // The manifest must declare Launcher as the HOME activity of this package.
        ResolveInfo home = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage("com.zalrevio"), 0);
        assertEquals(Launcher.class.getName(), home.activityInfo.name);

        // Started by MainActivity with this extra; it is already the default home, so no offer.
        Launcher launcher = startLauncher(homeIntent().putExtra("offerToSetMyLauncherAsDefaultIfNeed", true));
        // Nothing is started: no home settings offer when this app is already home.
        assertNull(shadowOf(app).getNextStartedActivity());
        holder = WPRendererHolder.getInstanceNoCreate();
        // Started as home, the holder is in launcher mode, with the Launcher as its callbacks.
        assertFalse(holder.isWpMode());
        assertSame(launcher, holder.getLauncherCallbacks());
        // The first child of the content frame is the GL view that the renderer draws into.
        View content = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof GLSurfaceView);
        assertSame(content, ((WPRenderer) ReflectionHelpers.getField(launcher, "renderer")).getView());
        // The width reaches the holder from onSurfaceChanged in startLauncher.
        assertEquals(1080, holder.getWidth());
    }

    @Test
    public void withAnotherDefaultHomeTheLauncherOffersTheHomeSettings() {
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
        // Another app becomes the preferred home, so the same extra now leads to the home settings
        // screen.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{other, homeIntent().getComponent()}, other);

        startLauncher(homeIntent().putExtra("offerToSetMyLauncherAsDefaultIfNeed", true));
        assertEquals(android.provider.Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void tapOnAnAppButtonStartsTheApp() throws Exception {
        ourWallpaperAndHome();
        ComponentName notes = installApp("com.example.notes", "Notes");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes);
        // Button 5 gets appSelected5 set to 2 and the notes launch intent stored as an intent URI
        // under anotherAppIntent5.
        prefs.edit().putInt("appSelected5", 2).putString("anotherAppIntent5", launch.toUri(Intent.URI_INTENT_SCHEME)).commit();
        Launcher launcher = startLauncher(homeIntent());
        holder = WPRendererHolder.getInstanceNoCreate();

        tapButton(launcher, 5);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no app started", started);
        assertEquals(notes, started.getComponent());
    }

    @Test
    public void tapOnAFolderButtonOpensThePopupWithThatFoldersApps() throws Exception {
        ourWallpaperAndHome();
        Launcher launcher = startLauncher(homeIntent());
        holder = WPRendererHolder.getInstanceNoCreate();
        WPRenderer renderer = ReflectionHelpers.getField(launcher, "renderer");
        // The test expects action 3 for button 6 before tapping it.
        assertEquals(3, renderer.getButtonAction(6));
        renderer.update(); // the first tick loads the folders

        tapButton(launcher, 6);

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertNotNull("no folder popup", popup);
        assertEquals(AppsFolderActivity.class.getName(), popup.getComponent().getClassName());
        // The popup carries its FolderVariables under "s115", and its position matches the tapped
        // button.
        FolderVariables folder = popup.getParcelableExtra("s115");
        assertEquals(6, folder.getFolderPosition());
        AppsFolderActivity activity = Robolectric.buildActivity(AppsFolderActivity.class, popup).setup().get();
        assertFalse(activity.isFinishing());
        // The popup must show one cell_text view for each app the folder database holds for folder
        // 6.
        int apps = com.zalrevio.SettingsManager.getInstance(app).getFoldersDbHelper().getFolder(6).size();
        assertTrue(apps > 0);
        assertEquals(apps, count(activity.getWindow().getDecorView(), R.id.cell_text));
    }

    /**
     * Counts the view itself and all of its descendants that have the id; a group holding two
     * matching leaves gives 2.
     */
    private static int count(View view, int id) {
        int found = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return found;
    }

    @Test
    public void allAppsButtonListsTheAppsInOrderAndATapStartsOne() {
        installApp("com.example.zeta", "Zeta");
        // Labels differ in case: a collator puts "alpha" before "Zeta", while plain String order
        // would put "Zeta" first, since 'Z' is 90 and 'a' is 97.
        ComponentName alpha = installApp("com.example.alpha", "alpha");
        // The wallpaper side starts the launcher with this extra for its all-apps button.
        Launcher launcher = startLauncher(homeIntent().putExtra("onClickAllAppsButton", true));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no app list", dialog);
        ListView list = dialog.getListView();
        int alphaAt = -1;
        int zetaAt = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String title = list.getItemAtPosition(i).toString();
            if (title.equals("alpha")) alphaAt = i;
            if (title.equals("Zeta")) zetaAt = i;
            // Each neighboring pair must be in collator order, which proves that the whole list is
            // sorted.
            if (i > 0) {
                assertTrue("out of order at " + i, java.text.Collator.getInstance()
                        .compare(list.getItemAtPosition(i - 1).toString(), title) <= 0);
            }
        }
        assertTrue(alphaAt >= 0 && zetaAt > alphaAt);

        shadowOf(list).performItemClick(alphaAt);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(alpha, started.getComponent());
        assertNotNull(launcher);
    }

    @Test
    public void ipcBroadcastsReachTheLauncher() {
        Launcher launcher = startLauncher(homeIntent());
        // The nav bar flag reaches the launcher through the internal broadcast.
        send(new Intent("ipc_launcher_action").putExtra("checkNavBarForSetPaddings", true).putExtra("hasNavBar", true));
        assertTrue(launcher.hasNavBar());

        // One y range per button, ten buttons in all.
        float[] yMin = {1500, 1500, 1200, 1200, 1200, 1500, 1500, 900, 900, 900};
        float[] yMax = {1600, 1600, 1300, 1300, 1300, 1600, 1600, 1000, 1000, 1000};
        send(new Intent("ipc_launcher_action").putExtra("setButtonsHeight", true).putExtra("buttonYMin", yMin)
                .putExtra("buttonYMax", yMax).putExtra("xClockPosition", 0.4f).putExtra("width", 1080).putExtra("height", 1920)
                .putExtra("secondsVisible", false));
        // The broadcast opens the buttons-height dialog and applies the clock's x position and the
        // seconds flag.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ButtonsHeightDialog);
        assertEquals(0.4f, launcher.getClockXPosition(), 0);
        assertFalse(launcher.isSecondsVisible());
        ShadowDialog.getLatestDialog().dismiss();

        // The destroy extra makes the launcher finish itself.
        send(new Intent("ipc_launcher_action").putExtra("destroy", true));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aLineAboveTheAllowedBandResetsTheLinesAndTheBox() {
        // The stored clock value starts at x 0.4, y 0.5, zoom 0.6, the same as the broadcast
        // sends.
        prefs.edit().putString("clockAdjustment", "0.4,0.5,0.6").commit();
        startLauncher(homeIntent());
        // Line 3 (buttons 7 to 9) at y 300, above the lowest allowed y of 374 on a 1080 px wide screen
        float[] yMin = {1500, 1500, 1200, 1200, 1200, 1500, 1500, 200, 200, 200};
        float[] yMax = {1600, 1600, 1300, 1300, 1300, 1600, 1600, 300, 300, 300};
        send(new Intent("ipc_launcher_action").putExtra("setButtonsHeight", true).putExtra("buttonYMin", yMin)
                .putExtra("buttonYMax", yMax).putExtra("xClockPosition", 0.4f).putExtra("yClockPosition", 0.5f)
                .putExtra("zoomClock", 0.6f).putExtra("width", 1080).putExtra("height", 1920));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ButtonsHeightDialog);
        // The stored value becomes 0.5,0.6,0.5, the same one the reset button writes in
        // buttonsHeightDialogSavesCancelsAndResets.
        assertEquals("0.5,0.6,0.5", prefs.getString("clockAdjustment", ""));
    }

    private void send(Intent intent) {
        // Only receivers in this package that hold the internal permission get the broadcast; the
        // idle delivers it before the caller checks.
        app.sendBroadcast(intent.setPackage("com.zalrevio"), "com.zalrevio.permission.INTERNAL_BROADCAST");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clock box is dragged 54 px to the right; returns clockAdjustment's x afterwards. */
    private float dragBoxAndPress(Launcher launcher, int buttonId) {
        holder.setButtonsHeight(); // the settings' buttons adjustment, in launcher mode
        shadowOf(Looper.getMainLooper()).idle();
        ButtonsHeightDialog dialog = (ButtonsHeightDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no buttons-height dialog", dialog);
        ViewGroup container = dialog.findViewById(R.id.save_main_choice_container);
        // The last child of the container is the guides view that takes the drag.
        View guides = container.getChildAt(container.getChildCount() - 1);
        // The clock box's point in pixels; with x 0.5, y 0.6 and zoom 0.5 this is x 540 and y 1920
        // − 1152 − 124.8 = 643.2.
        float x = 1080 * launcher.getClockXPosition();
        float y = 1920 - 1920 * launcher.getClockYPosition() - 1920 * 0.13f * launcher.getClockZoom();
        long now = SystemClock.uptimeMillis();
        // The down must be consumed, or the move and up that follow are not tracked as a drag.
        assertTrue(guides.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
        // 54 px is 5% of 1080, so a box at x 0.5 ends at 0.55.
        guides.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 54, y, 0));
        guides.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + 54, y, 0));
        // The stored x is read before the button press, since the drag already changes it and the
        // button then keeps, restores or resets it.
        float moved = clockX();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return moved;
    }

    private float clockX() {
        return Float.parseFloat(prefs.getString("clockAdjustment", "").split(",")[0]);
    }

    @Test
    public void buttonsHeightDialogSavesCancelsAndResets() {
        prefs.edit().putString("clockAdjustment", "0.5,0.6,0.5").commit();
        Launcher launcher = startLauncher(homeIntent());
        holder = WPRendererHolder.getInstanceNoCreate();

        // Saving keeps the x reached by the drag, 0.5 + 0.05 = 0.55.
        float moved = dragBoxAndPress(launcher, R.id.btnSave);
        assertEquals(0.55f, moved, 0.01f);
        assertEquals(moved, clockX(), 0.001f);

        // The start value is restored so that the cancel case begins from a known x of 0.5.
        prefs.edit().putString("clockAdjustment", "0.5,0.6,0.5").commit();
        moved = dragBoxAndPress(launcher, R.id.btnCancel);
        assertNotEquals(0.5f, moved, 0.01f);
        // The drag moved x, but cancel puts the value from before the drag back.
        assertEquals(0.5f, clockX(), 0.001f);

        prefs.edit().putInt("buttonsLine2Adjustment", 40).commit();
        dragBoxAndPress(launcher, R.id.btnReset);
        assertEquals("0.5,0.6,0.5", prefs.getString("clockAdjustment", ""));
        assertEquals(0, prefs.getInt("buttonsLine2Adjustment", -1));
        // None of these dialog buttons starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
