/*
 * Drives the background chooser and the permission request screen through Robolectric, checking
 * the activities they start, the dialogs they show and what reaches the wallpaper. A proxy
 * LauncherCallbacks installed in setUp copies the three arguments of set3dBackground into handed
 * and opens the loaded latch, so tests can wait for the loader and read the bitmaps it passed.
 * Helpers write single-colour PNGs, find a started activity by class, tap a row of the chooser's
 * expandable list and follow the chooser's restart of itself into the system picker. Permission
 * results are fed by calling onRequestPermissionsResult directly after granting or denying in the
 * shadow application.
 */
package com.zalrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Choose3dBackgroundActivity and RequestPermissionActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {

    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    /** What the loader handed to the wallpaper: front, rear, place. */
    private final Object[] handed = new Object[3];
    /**
     * Count of one: only the first set3dBackground call opens it, while later calls still
     * overwrite handed.
     */
    private final CountDownLatch loaded = new CountDownLatch(1);
    private SettingsManager.LauncherCallbacks callbacks;

    @Before
    public void setUp() {
        // The wallpaper is running: its settings exist and it listens for new backgrounds.
        Variables.getInstance(); // the running wallpaper has its native library loaded
        // The peekInstance call below relies on the manager created here.
        SettingsManager.getInstance(AppHost.app());
        SettingsManager.getPrefs();
        // Only set3dBackground is recorded, and the copy keeps its first three arguments in order;
        // every other callback does nothing.
        callbacks = (SettingsManager.LauncherCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SettingsManager.LauncherCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("set3dBackground")) {
                        System.arraycopy(args, 0, handed, 0, 3);
                        loaded.countDown();
                    }
                    return null;
                });
        SettingsManager.peekInstance().setLauncherCallbacks(callbacks);
    }

    private static File image(String name, int color) throws Exception {
        // A 40 by 30 image of one colour, so any pixel, such as (5, 5) in assertBackgroundLoaded,
        // shows which file was loaded.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(AppHost.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour read back matches exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Intent nextStarted(String className) {
        Intent intent;
        // Drains the started-activity queue: intents of other classes are discarded for good, so a
        // later call cannot find them, and null means the queue ran out.
        while ((intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) {
                return intent;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<Choose3dBackgroundActivity> openChooser(boolean fullVersion) {
        Intent intent = new Intent(AppHost.app(), Choose3dBackgroundActivity.class);
        intent.putExtra("fullVersion", fullVersion);
        intent.putExtra("fullVersionPrice", "2.99 EUR");
        return Robolectric.buildActivity(Choose3dBackgroundActivity.class, intent).setup();
    }

    private static TextView tapChild(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(ViewIds.backgroundList);
        list.expandGroup(group);
        // The list has no window, so it is measured and laid out by hand at 480 by 800 to create
        // its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The flat position minus the first visible one gives the row's index among the laid-out
        // children; with group 0 expanded, child 1 is flat position 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        TextView row = (TextView) list.getChildAt(flat - list.getFirstVisiblePosition());
        list.performItemClick(row, flat, 0);
        return row;
    }

    /** Taps "pick from files" of a group; the chooser restarts itself and opens the system picker. */
    private static Intent pickFromFiles(ActivityController<Choose3dBackgroundActivity> chooser, int group) {
        // Child 1 of a group is its pick-from-files row.
        tapChild(chooser.get(), group, 1);
        Intent restart = nextStarted(Choose3dBackgroundActivity.class.getName());
        assertNotNull("the chooser restarts itself", restart);
        // Delivering the restart intent is what makes the chooser open the picker, so it has to
        // come before the picker is read.
        chooser.newIntent(restart);
        ShadowActivity.IntentForResult picker = shadowOf(chooser.get()).getNextStartedActivityForResult();
        assertNotNull("the system picker opens", picker);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        return picker.intent;
    }

    private void assertBackgroundLoaded(int front, int rear) throws Exception {
        // Waits up to 20 seconds; a false result means set3dBackground never came.
        assertTrue("the loader hands the images over", loaded.await(20, TimeUnit.SECONDS));
        assertEquals(11, handed[2]);
        assertEquals(front, ((Bitmap) handed[0]).getPixel(5, 5));
        assertEquals(rear, ((Bitmap) handed[1]).getPixel(5, 5));
        // The loader also saves both images under the app's imageDir, the front as
        // background_front.png and the rear as background.png.
        File dir = AppHost.app().getDir("imageDir", 0);
        assertEquals(front, BitmapFactory.decodeFile(new File(dir, "background_front.png").getPath()).getPixel(5, 5));
        assertEquals(rear, BitmapFactory.decodeFile(new File(dir, "background.png").getPath()).getPixel(5, 5));
    }

    @Test
    public void pickingFrontAndRearHandsBothToTheLoader() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(IMAGES);
        File front = image("front.png", Color.RED);
        File rear = image("rear.png", Color.BLUE);
        // The rear comes as a content URI served by the shadow resolver and the front as a file
        // URI, so both kinds of source are covered.
        Uri rearUri = Uri.parse("content://com.example.images/rear");
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(rearUri, new FileInputStream(rear));
        ActivityController<Choose3dBackgroundActivity> chooser = openChooser(true);

        Intent picker = pickFromFiles(chooser, 0);
        shadowOf(chooser.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(front)));
        // One picked image alone does not finish the chooser; it only marks the front group with
        // (OK).
        assertFalse(chooser.get().isFinishing());
        ExpandableListView list = chooser.get().findViewById(ViewIds.backgroundList);
        assertTrue(list.getExpandableListAdapter().getGroup(0).toString().contains("(OK)"));

        picker = pickFromFiles(chooser, 1);
        shadowOf(chooser.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(rearUri));

        // Red front and blue rear must arrive in that order; the chooser then opens the
        // preferences with the s101 extra and finishes.
        assertBackgroundLoaded(Color.RED, Color.BLUE);
        Intent settings = nextStarted(WPPreferencesActivity.class.getName());
        assertTrue(settings.getBooleanExtra("s101", false));
        assertTrue(chooser.get().isFinishing());
    }

    @Test
    public void cancellingThePickersKeepsTheOldBackground() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(IMAGES);
        // Three bytes written in advance, so the length check below shows the file was not
        // replaced.
        File old = new File(AppHost.app().getDir("imageDir", 0), "background.png");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(new byte[]{1, 2, 3});
        }
        ActivityController<Choose3dBackgroundActivity> chooser = openChooser(true);

        // The gallery of the front group, then the files of the rear group, both cancelled.
        tapChild(chooser.get(), 0, 0);
        // The gallery row restarts the chooser just as the files row does, but the picker it opens
        // uses ACTION_PICK.
        chooser.newIntent(nextStarted(Choose3dBackgroundActivity.class.getName()));
        ShadowActivity.IntentForResult gallery = shadowOf(chooser.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(chooser.get()).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        Intent picker = pickFromFiles(chooser, 1);
        shadowOf(chooser.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();

        assertFalse(chooser.get().isFinishing());
        assertEquals(null, nextStarted(WPPreferencesActivity.class.getName()));
        // Waits one second, and the latch must stay closed since nothing was picked.
        assertFalse(loaded.await(1, TimeUnit.SECONDS));
        assertEquals(3, old.length());
        ExpandableListView list = chooser.get().findViewById(ViewIds.backgroundList);
        assertFalse(list.getExpandableListAdapter().getGroup(0).toString().contains("(OK)"));
    }

    @Test
    public void withoutFullVersionTheChooserOffersThePurchase() {
        ActivityController<Choose3dBackgroundActivity> chooser = openChooser(false);
        Activity activity = chooser.get();

        TextView row = tapChild(activity, 0, 1);
        // Without the full version the files row carries the full-version-only note, and tapping
        // it opens no picker, only a purchase dialog.
        assertEquals(activity.getString(StringIds.pickFromFiles) + " " + activity.getString(StringIds.fullVersionOnly),
                row.getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(activity.getString(StringIds.fullVersionTitle), shown.getTitle().toString());
        // The price shown is the fullVersionPrice extra set by openChooser, appended to the
        // message.
        assertEquals(activity.getString(StringIds.fullVersionMessage) + "2.99 EUR", shown.getMessage().toString());

        // Accepting leads to the preferences with the s112 extra and finishes the chooser.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted(WPPreferencesActivity.class.getName());
        assertTrue(settings.getBooleanExtra("s112", false));
        assertTrue(activity.isFinishing());
    }

    /** Slip 9.15: the images picked before a storage grant must reach the loader after it. */
    @Test
    public void storageGrantedAfterPickingStillLoadsThePickedImages() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(IMAGES);
        File front = image("front2.png", Color.GREEN);
        File rear = image("rear2.png", Color.YELLOW);
        ActivityController<Choose3dBackgroundActivity> chooser = openChooser(true);
        Intent picker = pickFromFiles(chooser, 0);
        shadowOf(chooser.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(front)));
        picker = pickFromFiles(chooser, 1);
        // Denied after the rear picker opened, so the rear result arrives without storage access.
        shadowOf(AppHost.app()).denyPermissions(IMAGES);
        shadowOf(chooser.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rear)));

        // Instead of loading, the chooser asks for storage through the request screen with the
        // write-storage extra.
        Intent ask = nextStarted(RequestPermissionActivity.class.getName());
        assertNotNull("the chooser asks for storage", ask);
        assertTrue(ask.getBooleanExtra("request_write_storage_permission", false));
        Activity request = Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertArrayEquals(new String[]{IMAGES}, asked.requestedPermissions);
        // Granted in the shadow before the result is fed, so any permission check the screen makes
        // sees it; 0 is PERMISSION_GRANTED.
        shadowOf(AppHost.app()).grantPermissions(IMAGES);
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertTrue(request.isFinishing());

        // The grant starts the chooser again, and that chooser restarts itself once more; the
        // second intent is delivered with newIntent before the images picked before the denial
        // reach the loader.
        Intent back = nextStarted(Choose3dBackgroundActivity.class.getName());
        assertNotNull("the grant returns to the chooser", back);
        ActivityController<Choose3dBackgroundActivity> again = Robolectric.buildActivity(Choose3dBackgroundActivity.class, back).setup();
        again.newIntent(nextStarted(Choose3dBackgroundActivity.class.getName()));

        assertBackgroundLoaded(Color.GREEN, Color.YELLOW);
    }

    private static Activity openLocationRequest(boolean withWithdraw) {
        Intent intent = new Intent(AppHost.app(), RequestPermissionActivity.class);
        // Without this extra the withdraw button stays hidden.
        if (withWithdraw) intent.putExtra("show_withdraw_button", true);
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
    }

    private static boolean withdrawChoice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // Fails the test unless the screen wrote the choice; its value then tells which way the
        // screen ended.
        assertTrue("the choice is stored", prefs.contains("pref_withdrawPermissionRequest"));
        return prefs.getBoolean("pref_withdrawPermissionRequest", false);
    }

    @Test
    public void locationRequestAsksAndGrantedCloses() {
        Activity activity = openLocationRequest(false);
        TextView message = activity.findViewById(ViewIds.message_text);
        assertTrue(message.getText().toString().startsWith(activity.getString(StringIds.permission_request_text)));
        assertTrue(message.getText().toString().endsWith(activity.getString(StringIds.location_permission_text)));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.location_hint_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.withdraw_button).getVisibility());

        activity.findViewById(ViewIds.request_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Fine location is asked before coarse, in one request.
        assertArrayEquals(new String[]{FINE, COARSE}, asked.requestedPermissions);
        shadowOf(AppHost.app()).grantPermissions(FINE, COARSE);
        // Both results are 0, PERMISSION_GRANTED; the screen finishes, stores false as the
        // withdraw choice and does not restart itself.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        idle();

        assertTrue(activity.isFinishing());
        assertFalse(withdrawChoice());
        assertEquals(null, nextStarted(RequestPermissionActivity.class.getName()));
    }

    @Test
    public void locationRefusedOffersSettingsAndStoresTheWithdrawChoice() {
        Activity activity = openLocationRequest(false);
        activity.findViewById(ViewIds.request_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both results are -1, PERMISSION_DENIED; the screen finishes and restarts itself with
        // show_withdraw_button set.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        assertTrue(activity.isFinishing());
        Intent restart = nextStarted(RequestPermissionActivity.class.getName());
        assertTrue(restart.getBooleanExtra("show_withdraw_button", false));

        Activity again = Robolectric.buildActivity(RequestPermissionActivity.class, restart).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(ViewIds.withdraw_button).getVisibility());
        // The preferences button opens the settings with the s110 extra.
        again.findViewById(ViewIds.preferences_button).performClick();
        Intent settings = nextStarted(WPPreferencesActivity.class.getName());
        assertTrue(settings.getBooleanExtra("s110", false));

        // A third instance built from the same restart intent checks the withdraw button, which
        // finishes it and stores true.
        Activity third = Robolectric.buildActivity(RequestPermissionActivity.class, restart).setup().get();
        third.findViewById(ViewIds.withdraw_button).performClick();
        idle();
        assertTrue(third.isFinishing());
        assertTrue(withdrawChoice());
    }

    @Test
    public void storageRefusedForGoodOffersTheAppSettings() {
        Bundle back = new Bundle();
        back.putBoolean("s09", true);
        Intent intent = new Intent(AppHost.app(), RequestPermissionActivity.class);
        intent.putExtra("request_write_storage_permission", true);
        // The bundle is only handed over as return_intent_extra; the check below shows the
        // preferences do not open after the settings dialog.
        intent.putExtra("return_intent_extra", back);
        Activity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A single -1 denies storage; the screen stays open and shows an AppCompat dialog instead
        // of finishing.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Read with getNextStartedActivity before nextStarted runs, since nextStarted would
        // otherwise drain and discard this intent.
        Intent details = shadowOf(AppHost.app()).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals(null, nextStarted(WPPreferencesActivity.class.getName()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app's own package.
        assertEquals("package:" + AppHost.app().getPackageName(), details.getData().toString());
    }
}
