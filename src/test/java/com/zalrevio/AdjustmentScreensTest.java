/*
 * Drives ButtonsAdjustmentActivity and ButtonPopupActivity under Robolectric and checks the
 * intents they send and the preferences they keep. The adjustment screen is opened in one of two
 * ways: from a hand-built intent, or from the intent that WPRendererHolder starts once a surface
 * size is given. After each picker move a WPService intent is expected, and nextServiceIntent pops
 * these in order. OK stores the moved values, while cancel and pausing resend the values the
 * screen opened with. A launcher-mode test drags guide lines in a dialog instead, and the popup
 * tests check what each field starts and where the popup sits.
 */
package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zalrevio.launcher.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** ButtonsAdjustmentActivity and ButtonPopupActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdjustmentScreensTest {

    /**
     * Reads the application's default preferences, the store the tests seed before the renderer
     * opens a screen and the one the screens' stored adjustments are checked in.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    /** The next intent the screen sent to the wallpaper service. */
    private static Intent nextServiceIntent() {
        // Each call pops one intent from Robolectric's queue of started services, so consecutive
        // calls must follow the order the screen sent them in; an empty queue fails the assertion
        // below.
        Intent intent = shadowOf(AppHost.app()).getNextStartedService();
        assertNotNull("an intent went to the service", intent);
        assertEquals(WPService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertSent(Intent intent, String flag, String value, int expected) {
        // Both extras are read with defaults that cannot pass, false for the flag and
        // Integer.MIN_VALUE for the value, so a missing extra fails instead of matching a stored
        // zero.
        assertTrue(flag, intent.getBooleanExtra(flag, false));
        assertEquals(value, expected, intent.getIntExtra(value, Integer.MIN_VALUE));
    }

    private static Intent adjustmentIntent() {
        // The extras s73, s75 and s77 carry the starting adjustments 20, -40 and 10;
        // leavingRestoresTheLinesAndEndsTheAdjusting expects the first two to be sent back on
        // pause.
        Intent intent = new Intent(AppHost.app(), ButtonsAdjustmentActivity.class);
        intent.putExtra("s73", 20);
        intent.putExtra("s75", -40);
        intent.putExtra("s77", 10);
        intent.putExtra("isFullVersion", true);
        return intent;
    }

    private static ActivityController<ButtonsAdjustmentActivity> openAdjustment(Intent intent) {
        // setup() runs create, start and resume, and by then the screen is expected to have sent
        // its first service intent with s69 and s70 both true; the intent sent on pause keeps s69
        // but has s70 false.
        ActivityController<ButtonsAdjustmentActivity> controller = Robolectric.buildActivity(ButtonsAdjustmentActivity.class, intent).setup();
        Intent on = nextServiceIntent();
        assertTrue(on.getBooleanExtra("s69", false));
        assertTrue(on.getBooleanExtra("s70", false));
        return controller;
    }

    @Before
    public void setUp() {
        Variables.getInstance(); // the running wallpaper has its native library loaded
    }

    @After
    public void tearDown() {
        // Runs after every test and destroys the renderer holder if one exists, since
        // openedByRenderer and the launcher test both create one.
        WPRendererHolder holder = WPRendererHolder.getInstanceNoCreate();
        if (holder != null) holder.onDestroy();
    }

    private static void move(NumberPicker picker, int to) {
        // setValue does not notify the picker's listener, so the test calls the listener itself
        // with the old and new values, as a user's scroll would.
        int from = picker.getValue();
        picker.setValue(to);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, from, to);
    }

    /**
     * In wallpaper mode the settings' buttons adjustment reaches the holder, whose renderer (its
     * surface this size) opens the screen with the adjustments it keeps.
     */
    private static Intent openedByRenderer(int width, int height) {
        prefs().edit().putString("weatherAutoUpdatePeriodString", "0").commit();
        WPRendererHolder holder = WPRendererHolder.getInstance(AppHost.app(), true);
        // The surface size given here decides the screen's layout: 1080 by 1920 yields two line
        // pickers in movingLinesSendsThemAndOkStoresThem, and 1920 by 1080 only the album picker
        // in cancelRestoresTheSavedAlbumOffset.
        holder.getNewRenderer(new GLSurfaceView(AppHost.app()), AppHost.app(), false, false).onSurfaceChanged(null, width, height);
        holder.setButtonsHeight();
        // The started intent is only popped and returned here, so the caller builds the screen
        // from it through openAdjustment with the extras the holder put in it.
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ButtonsAdjustmentActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void movingLinesSendsThemAndOkStoresThem() {
        // The stored adjustments are written before the renderer opens the screen, so they reach
        // it through the holder's intent rather than through adjustmentIntent.
        prefs().edit().putInt("buttonsLine1Adjustment", 20).putInt("buttonsLine2Adjustment", -40).commit();
        Activity activity = openAdjustment(openedByRenderer(1080, 1920)).get();
        NumberPicker line1 = activity.findViewById(R.id.numberPicker1Vertical);
        NumberPicker line2 = activity.findViewById(R.id.numberPicker2Vertical);
        assertEquals(260, line1.getValue());
        assertEquals(540, line2.getValue());

        move(line1, 300);
        assertSent(nextServiceIntent(), "s72", "s73", -20);
        move(line2, 450);
        assertSent(nextServiceIntent(), "s74", "s75", 50);

        activity.findViewById(R.id.ok_button).performClick();
        // The main looper is run so the click's work completes before the checks; only the two
        // line keys are then written, none for the album.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(-20, prefs().getInt("buttonsLine1Adjustment", 0));
        assertEquals(50, prefs().getInt("buttonsLine2Adjustment", 0));
        assertFalse(prefs().contains("buttonsAlbumAdjustment"));
    }

    @Test
    public void aLineDraggedAwayAndBackKeepsItsAdjustment() throws Exception {
        AppHost.setOurWallpaperActive(); // with the launcher as home too (dual mode), its buttons show
        // These three values are what each drag in the loop below must leave stored once the line
        // is moved away and back.
        prefs().edit().putString("weatherAutoUpdatePeriodString", "0").putBoolean("buttonsVisible789", true)
                .putInt("buttonsLine1Adjustment", 20).putInt("buttonsLine2Adjustment", -40).putInt("buttonsLine3Adjustment", 10).commit();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(AppHost.app(), Launcher.class));
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        // The launcher's renderer is read from its private field, and its surface callbacks are
        // then called directly with the 1080 by 1920 size the drags rely on.
        WPRenderer renderer = ReflectionHelpers.getField(launcher, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertFalse("the phone has no navigation bar", renderer.hasNavBar());
        WPRendererHolder.getInstanceNoCreate().setButtonsHeight(); // the settings' buttons adjustment, in launcher mode
        // Running the main looper lets the dialog opened by setButtonsHeight appear; the guides
        // view is taken as the last child of its container.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = ShadowDialog.getLatestDialog().findViewById(R.id.save_main_choice_container);
        View guides = container.getChildAt(container.getChildCount() - 1);

        // Lines 1, 2 and 3 are the rows of buttons 0, 2 and 7; each is dragged 10 px down and back.
        int[] rowButton = {0, 2, 7};
        int[] adjustment = {20, -40, 10};
        for (int line = 1; line <= 3; line++) {
            // Each drag starts at the top Y of the line's first button, goes 10 px down and
            // returns, a net move of zero; the DOWN event must be consumed, as asserted, for the
            // moves and UP to follow it.
            float y = renderer.getButtonYMins()[rowButton[line - 1]];
            long now = SystemClock.uptimeMillis();
            assertTrue(guides.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, y, 0)));
            guides.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 540, y + 10, 0));
            guides.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 540, y, 0));
            guides.onTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 540, y, 0));
            assertEquals("line " + line, adjustment[line - 1], prefs().getInt("buttonsLine" + line + "Adjustment", 0), 1);
        }
    }

    @Test
    public void cancelRestoresTheSavedAlbumOffset() {
        // In landscape the renderer opens the album-offset screen.
        prefs().edit().putInt("buttonsAlbumAdjustment", 10).commit();
        Activity activity = openAdjustment(openedByRenderer(1920, 1080)).get();
        NumberPicker album = activity.findViewById(R.id.numberPicker1Vertical);
        assertNull(activity.findViewById(R.id.numberPicker2Vertical));
        assertEquals(270, album.getValue());

        // From 270 to 300 gives 280 - 300 = -20, sent under s76 and s77.
        move(album, 300);
        assertSent(nextServiceIntent(), "s76", "s77", -20);
        // Cancel resends the stored 10, finishes the screen and leaves the preference at 10.
        activity.findViewById(R.id.cancel_button).performClick();

        assertSent(nextServiceIntent(), "s76", "s77", 10);
        assertTrue(activity.isFinishing());
        assertEquals(10, prefs().getInt("buttonsAlbumAdjustment", 0));
    }

    @Test
    public void leavingRestoresTheLinesAndEndsTheAdjusting() {
        ActivityController<ButtonsAdjustmentActivity> controller = openAdjustment(adjustmentIntent());
        move(controller.get().findViewById(R.id.numberPicker1Vertical), 500);
        assertSent(nextServiceIntent(), "s72", "s73", -220);

        // Pausing must resend the opening values 20 and -40 in line order and then the intent with
        // s70 false; the screen finishes and nothing is written to preferences.
        controller.pause();
        assertSent(nextServiceIntent(), "s72", "s73", 20);
        assertSent(nextServiceIntent(), "s74", "s75", -40);
        Intent off = nextServiceIntent();
        assertTrue(off.getBooleanExtra("s69", false));
        assertFalse(off.getBooleanExtra("s70", true));
        assertTrue(controller.get().isFinishing());
        assertFalse(prefs().contains("buttonsLine1Adjustment"));
    }

    private static Activity openPopup(int button, int color, int top) {
        // The popup gets its button id under s1010, text color under s51 and the button's top Y
        // under s111; the FolderInfo under s105 is expected to be passed on when the first field
        // opens the settings.
        Intent intent = new Intent(AppHost.app(), ButtonPopupActivity.class);
        intent.putExtra("s1010", button);
        intent.putExtra("s51", color);
        intent.putExtra("s111", top);
        intent.putExtra("s50", true);
        intent.putExtra("s116", false);
        intent.putExtra("s105", new FolderInfo());
        return Robolectric.buildActivity(ButtonPopupActivity.class, intent).setup().get();
    }

    @Test
    public void popupFirstFieldOpensTheAssignDialogOfThatButton() {
        Activity popup = openPopup(3, Color.WHITE, 500);
        TextView field1 = popup.findViewById(R.id.textView1);
        // The s51 color is applied to the first field's text, white here and black in the next
        // test.
        assertEquals(Color.WHITE, field1.getCurrentTextColor());

        // Clicking the first field starts WPPreferencesActivity with s108 true, button 3 under
        // s1010, the folder info and FLAG_ACTIVITY_NEW_TASK, and finishes the popup.
        field1.performClick();
        Intent settings = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WPPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("s108", false));
        assertEquals(3, settings.getIntExtra("s1010", -1));
        assertNotNull(settings.getParcelableExtra("s105"));
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupSecondFieldOnlyCloses() {
        Activity popup = openPopup(1, Color.BLACK, 500);
        assertEquals(Color.BLACK, ((TextView) popup.findViewById(R.id.textView1)).getCurrentTextColor());

        // The second field only closes the popup; getNextStartedActivity returning null shows
        // nothing was started.
        popup.findViewById(R.id.textView2).performClick();
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void popupSitsBesideItsButton() {
        // The bottom margin is taken from the display height, so with top 300 the popup's bottom
        // edge sits at y 300 when its parent spans the display.
        int height = AppHost.app().getResources().getDisplayMetrics().heightPixels;
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams)
                openPopup(1, Color.WHITE, 300).findViewById(R.id.container).getLayoutParams();
        // Button 1 puts the popup against the right edge and button 2 against the left; only the
        // first popup's bottom rule and margin are checked.
        int[] rules = right.getRules(View.LAYOUT_DIRECTION_LTR);
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        assertEquals(height - 300, right.bottomMargin);

        RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams)
                openPopup(2, Color.WHITE, 300).findViewById(R.id.container).getLayoutParams();
        rules = left.getRules(View.LAYOUT_DIRECTION_LTR);
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }
}
