/*
 * Builds a real icon pack at setUp and checks how the launcher's icon pickers find it and return a
 * choice. setUp runs aapt over the test resources and loads the built APK into a new AssetManager
 * through reflection. It registers those Resources for PACK in ShadowPackageManager and adds a
 * "Neon Icons" activity that answers the icon-pack action. Tests open IconPackListActivity and
 * click rows, then build the started-for-result activity, IconListActivity or
 * IconListFromAppsActivity. They wait with waitFor until its grid gets an adapter and then read
 * the result extras. One test calls IconPackManager directly and reads its private fields by
 * reflection.
 */
package com.zalrevio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.iconpack.IconPackManager;
import java.util.function.BooleanSupplier;

/**
 * Icon packs as the launcher's pickers find them: a pack is a package whose activity answers an
 * icon-pack action and whose resources hold res/xml/appfilter.xml (built here with aapt from
 * src/test/resources/iconpack).
 */
@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    /**
     * One package name serves both the Resources map and the themes activity, so a lookup by
     * package finds both the label and the appfilter.
     */
    private static final String PACK = "com.example.iconpack";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manifest is found on the test classpath; its parent folder is the pack source,
        // holding res beside it.
        File source = new File(getClass().getResource("/iconpack/AndroidManifest.xml").toURI()).getParentFile();
        File apk = new File(app.getCacheDir(), "iconpack.apk");
        // aapt packages the manifest (-M) and resources (-S) against the framework resources (-I)
        // into the APK (-F), and -f overwrites the APK from an earlier run; setUp fails unless
        // aapt can be started and that framework APK exists.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(source, "AndroidManifest.xml").getPath(),
                "-S", new File(source, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit code means the pack was not built, so no test runs against a stale or
        // partial APK.
        assertEquals(0, aapt.waitFor());
        // The no-argument AssetManager constructor and addAssetPath are reached by reflection, and
        // the built APK becomes the only asset path of these Resources.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // Entries in this static map are what the shadow package manager returns as another
        // package's resources, so the code under test reads res/xml/appfilter.xml from the built
        // APK.
        ShadowPackageManager.resources.put(PACK, new Resources(assets, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()));
        ComponentName theme = new ComponentName(PACK, PACK + ".Theme");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(theme);
        info.nonLocalizedLabel = "Neon Icons";
        // Answering this action is what makes the activity appear as a pack in the list.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(theme, new IntentFilter("org.adw.launcher.THEMES"));
    }

    /**
     * Polls every 20 ms for up to 20 s. Each round idles the main looper, so results posted back
     * from background loading get delivered; past the deadline the assertion fails with "timed
     * out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(AdapterView<?> view, int position) {
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id, so the item listener gets the same arguments as a real tap without any layout.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    private IconPackListActivity openPackList() {
        Intent intent = new Intent(app, IconPackListActivity.class)
                .putExtra("com.zalrevio.launcher.BACKGROUND_COLOR", Color.DKGRAY)
                .putExtra("com.zalrevio.launcher.TEXT_COLOR", Color.WHITE);
        // setup() runs the full create, start and resume sequence, so the pack list is filled
        // before it is read.
        return Robolectric.buildActivity(IconPackListActivity.class, intent).setup().get();
    }

    private static String label(ListView list, int position) {
        // Inflates the row for that position and reads the text of its label view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.icon_pack_label)).getText().toString();
    }

    @Test
    public void packIsListedAfterSystemDefaultAndAPickedIconReturnsPackAndName() throws Exception {
        IconPackListActivity packs = openPackList();
        ListView list = packs.getListView();
        // Two rows: the "System default" entry first, then the one installed pack.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("System default", label(list, 0));
        assertEquals("Neon Icons", label(list, 1));

        click(list, 1);
        Intent pick = shadowOf(packs).getNextStartedActivityForResult().intent;
        assertEquals(IconListActivity.class.getName(), pick.getComponent().getClassName());
        IconListActivity icons = Robolectric.buildActivity(IconListActivity.class, pick).setup().get();
        GridView grid = icons.findViewById(R.id.icon_grid);
        // The grid gets its adapter only once the pack's icons have been loaded.
        waitFor(() -> grid.getAdapter() != null);
        // pack_missing has no drawable and the calendar entry no icon: two icons are listed
        Adapter adapter = grid.getAdapter();
        assertEquals(2, adapter.getCount());
        // A positive icon bitmap size shows that a DeviceProfile can be built from this activity.
        assertTrue(new DeviceProfile(icons).iconBitmapSize > 0);

        int color = ((ColorDrawable) adapter.getItem(1)).getColor();
        click(grid, 1);
        Intent result = shadowOf(icons).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(icons).getResultCode());
        assertEquals(PACK, result.getStringExtra("icon_pack_package_name"));
        // The expected name is chosen from the color of item 1, so the assertion holds whichever
        // order the two icons are listed in.
        assertEquals(color == 0xFFFFCC00 ? "pack_notes" : "pack_mail", result.getStringExtra("icon_name"));

        // The pack list hands the pick on as its own result.
        shadowOf(packs).receiveResult(pick, Activity.RESULT_OK, result);
        // Receiving the result makes the pack list finish with the same package as its own result.
        assertTrue(packs.isFinishing());
        assertEquals(PACK, shadowOf(packs).getResultIntent().getStringExtra("icon_pack_package_name"));
    }

    @Test
    public void pickingFromTheInstalledAppsReturnsThatComponent() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // A plain launcher activity counts as an installed app, so it is listed when picking from
        // apps.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);
        IconPackListActivity packs = openPackList();

        // Row 0, the system default, leads to picking from installed apps instead of from a pack.
        click(packs.getListView(), 0);
        Intent pick = shadowOf(packs).getNextStartedActivityForResult().intent;
        assertEquals(IconListFromAppsActivity.class.getName(), pick.getComponent().getClassName());
        IconListFromAppsActivity apps = Robolectric.buildActivity(IconListFromAppsActivity.class, pick).setup().get();
        GridView grid = apps.findViewById(R.id.icon_grid);
        waitFor(() -> grid.getAdapter() != null);
        // Other launchable apps may be listed too, in an order the test does not fix, so the notes
        // app is searched for by class name.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ActivityInfo info = ((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo;
            if (info.name.equals(notes.getClassName())) position = i;
        }
        assertTrue(position >= 0);

        click(grid, position);
        assertEquals(notes, shadowOf(apps).getResultIntent().getParcelableExtra("selected_component"));
    }

    @Test
    public void aPackThatCannotBeLoadedShowsTheErrorAndCloses() throws Exception {
        // No Resources are registered for this package, so loading its icons fails.
        Intent pick = new Intent(app, IconListActivity.class).putExtra("icon_pack_package_name", "com.example.removed");
        IconListActivity icons = Robolectric.buildActivity(IconListActivity.class, pick).setup().get();
        // The activity finishes on its own after the failed load.
        waitFor(icons::isFinishing);
        assertTrue(ShadowToast.showedToast("Tap an icon to use it"));
        // Both toasts are shown: the tap hint, then the load error as the latest.
        assertEquals("Unable to load icons from this icon pack", ShadowToast.getTextOfLatestToast());
        GridView grid = icons.findViewById(R.id.icon_grid);
        // The grid never receives an adapter when loading fails.
        assertFalse(grid.getAdapter() != null);
    }

    @Test
    public void appfilterEntriesAndBuiltInStylesAreRead() throws Exception {
        IconPackManager manager = new IconPackManager(app);
        // A new manager holds no pack until loadIconPack is called.
        assertTrue(manager.isPackEmpty());
        manager.loadIconPack(PACK);
        // All four appfilter entries are read, including the two without a drawable that the icon
        // grid left out.
        assertEquals(4, manager.getEntries().size());
        IconPackManager.IconEntry calendar = manager.getEntries()
                .get("ComponentInfo{com.example.cal/com.example.cal.Main}");
        // The calendar entry carries a prefix but no drawable name.
        assertEquals("pack_cal_", calendar.getPrefix());
        assertEquals(null, calendar.getDrawableName());
        assertEquals("pack_back", ReflectionHelpers.getField(manager, "backImageName"));
        // The back image and scale factor come from the appfilter and are read from private
        // fields.
        assertEquals(0.8f, (float) ReflectionHelpers.getField(manager, "scaleFactor"), 0);

        // The app's own package with _option4 picks the second built-in back image, shade mode 2.
        manager.loadIconPack(app.getPackageName() + "_option4");
        // A built-in style reads no appfilter, so it has no per-app entries.
        assertTrue(manager.getEntries().isEmpty());
        assertEquals("stylized_icon_2_back", ReflectionHelpers.getField(manager, "backImageName"));
        assertEquals(2, (int) ReflectionHelpers.getField(manager, "styleOption"));
        // The chosen back image must exist among the app's own drawables.
        assertTrue(app.getResources().getIdentifier("stylized_icon_2_back", "drawable", app.getPackageName()) != 0);
    }
}
