package app.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import com.zalrevio.launcher.IconProvider;
import com.zalrevio.launcher.LauncherUtils;
import com.zalrevio.launcher.LauncherAppState;
import com.zalrevio.launcher.compat.UserManagerCompat;
import com.zalrevio.launcher.ThreadPool;
import com.zalrevio.launcher.IconPackListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * IconPackManager
 * Helper class to parse icon packs and render them.
 */
public class IconPackManager {

    private static String[] themePackages = new String[]{
            "com.fede.launcher.THEME_ICONPACK",
            "com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme",
            "org.adw.launcher.THEMES",
            "org.adw.launcher.icons.ACTION_PICK_ICON"
    };
    private Context context;
    private String packageName; // Package name of the loaded icon pack
    /**
     * Keys are component strings from the appfilter. Lookups use ComponentName.toString(), so an
     * entry only matches when the two strings are identical.
     */
    private Map<String, IconEntry> entries = new HashMap<>(); // HashMap of components -> IconEntry
    private List<String> calendarComponents = new ArrayList<>();  // list of packages with dynamic calendars
    private PackageManager packageManager; // PackageManager instance to query
    private float scaleFactor = 1.0f; // Icon scale factor
    private int styleOption = 0; // Shade mode passed to CustomIconDrawable, 0: no color filters
    private boolean stylized = false; // Whether icons are drawn in the stylized rounded shape
    private String backImageName;
    private String frontImageName;
    private String maskImageName;
    private Resources packResources; // Resources to fetch images from
    private Resources appResources; // Resources to fetch images from

    /**
     * Default constructor
     *
     * @param context Context used for preferences and resources
     */
    public IconPackManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        calendarComponents.add("com.google.android.calendar"); // Add Google Calendar to dynamic calendar list
        SharedPreferences prefs = LauncherUtils.getPrefs(context);

        // The empty default means no pack is selected. isPackEmpty() then holds, and getIcon
        // returns null.
        String packageName = prefs.getString("pref_iconPackPackage", "");
        try {
            loadIconPack(packageName);
        } catch (Exception e) {
            Log.e("IconPackManager", "IconPackManager: Invalid icon pack", e);
        }
    }

    /**
     * Get drawable resource id
     *
     * @param pack Packagename
     * @param name Icon pack resource name
     * @return int Drawable resource id
     */
    private int getDrawableId(String pack, String name, boolean fromApp) {
        if (name == null) {
            return 0;
        }
        // A null package means the loaded icon pack.
        if (pack == null) {
            pack = this.packageName;
        }
        return (fromApp ? appResources : packResources).getIdentifier(name, "drawable", pack);
    }

    /**
     * Read drawable name from attribute
     *
     * @param parser XmlPullParser
     * @return Drawable Resource name
     */
    private static String readImageAttribute(XmlPullParser parser) {
        String value = null;

        value = parser.getAttributeValue(null, "img");

        if (value == null) {
            value = parser.getAttributeValue(null, "img0");
        }

        if (value == null) {
            value = parser.getAttributeValue(null, "img1");
        }

        if (value == null) {
            value = parser.getAttributeValue(null, "img2");
        }

        if (value == null) {
            value = parser.getAttributeValue(null, "img3");
        }

        return value;
    }

    /**
     * Renders icon using the icon pack
     *
     * @param launcherActivityInfo Activity to load the icon from
     * @param drawable             Drawable to fall back to
     * @param bitmap               Bitmap for the icon
     * @return Drawable resource
     */
    private Drawable buildIcon(LauncherActivityInfo launcherActivityInfo, Drawable drawable, Bitmap bitmap) {
        try {
            return new CustomIconDrawable(context, packageName, backImageName, frontImageName, maskImageName, scaleFactor, launcherActivityInfo, drawable, bitmap, styleOption, stylized);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the icon pack icon for an activity, drawable or bitmap
     *
     * @param launcherActivityInfo LauncherActivityInfo object
     * @return Drawable resource
     */
    public Drawable getIcon(LauncherActivityInfo launcherActivityInfo, Drawable drawable, Bitmap bitmap) {
        // Null means the caller keeps its own icon.
        if (isPackEmpty() || (launcherActivityInfo == null && drawable == null && bitmap == null)) {
            return null;
        }
        if (launcherActivityInfo != null) {
            ComponentName comp = launcherActivityInfo.getComponentName();
            if (comp == null) {
                return null;
            }
            IconEntry entry = entries.get(comp.toString());
            if (entry != null && entry.getPrefix() != null) {
                // The drawable name is the prefix with the number appended. For example, prefix
                // "cal_" and a value of 5 give "cal_5". If that drawable is missing, the entry's
                // normal drawable is used.
                int dayOfMonth = IconProvider.dayOfMonth() + 1;
                Drawable dateDrawable = getDrawableByName(null, entry.getPrefix() + dayOfMonth, false);
                if (dateDrawable != null) {
                    return dateDrawable;
                }
            }
            if (entry != null) {
                Drawable entryDrawable = getDrawableByName(null, entry.getDrawableName(), false);
                if (entryDrawable != null) {
                    return entryDrawable;
                }
            }
        }
        // With no global back, front or mask image, unmatched apps keep their own icons.
        if (backImageName == null && frontImageName == null && maskImageName == null) {
            return null;
        }
        return buildIcon(launcherActivityInfo, drawable, bitmap);
    }

    /**
     * Return the entries HashMap
     *
     * @return HashMap
     */
    public Map<String, IconEntry> getEntries() {
        return entries;
    }

    /**
     * Check if the package is empty
     *
     * @return Boolean
     */
    public boolean isPackEmpty() {
        return packageName.isEmpty();
    }

    /**
     * Gets drawable resources by name
     *
     * @param packageName Package to look in, or null for the icon pack
     * @param name        Drawable resource name
     * @param fromApp     Whether to use the app resources
     * @return Drawable Resource, or null if not found
     */
    Drawable getDrawableByName(String packageName, String name, boolean fromApp) {
        Drawable icon = null;
        int id = getDrawableId(packageName, name, fromApp);
        // Identifier 0 means not found, so nothing is loaded.
        if (id > 0) {
            try {
                icon = (fromApp ? appResources : packResources).getDrawable(id);
            } catch (Exception e) {
                Log.e("IconPackManager", "Error: ", e);
            }
        }
        return icon;
    }

    /**
     * Load an icon pack manually from package
     *
     * @param packageName Package name to load from
     * @throws Exception Invalid icon pack
     */
    public void loadIconPack(String packageName) throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        this.packageName = packageName;
        // Entries and the shade/stylize flags are reset on each load. Image names and scaleFactor
        // are only replaced where a branch or the appfilter sets them.
        entries.clear();
        this.styleOption = 0;
        this.stylized = false;
        if (!isPackEmpty()) {
            // The launcher's own package and its "_optionN" suffixes select built-in styles and
            // skip XML parsing. Each variant maps packageName back to the launcher package so its
            // drawables resolve there.
            if (this.packageName.equalsIgnoreCase(context.getPackageName())) { // Switch to internal icon packs
                this.backImageName = "stylized_icon_back";
                this.frontImageName = "stylized_icon_front";
                this.scaleFactor = 0.7f;
                this.stylized = true;
                return;
            } else if (this.packageName.equalsIgnoreCase(context.getPackageName() + "_option2")) { // Internal icons with shade mode 1
                this.packageName = context.getPackageName();
                this.styleOption = 1;
                this.backImageName = "stylized_icon_back";
                this.frontImageName = "stylized_icon_front";
                this.scaleFactor = 0.7f;
                this.stylized = true;
                return;
            } else if (this.packageName.equalsIgnoreCase(context.getPackageName() + "_option3")) { // Internal icons with the second back image
                this.packageName = context.getPackageName();
                this.backImageName = "stylized_icon_2_back";
                this.scaleFactor = 0.7f;
                this.stylized = true;
                return;
            } else if (this.packageName.equalsIgnoreCase(context.getPackageName() + "_option4")) { // Second back image with shade mode 2
                this.packageName = context.getPackageName();
                this.styleOption = 2;
                this.backImageName = "stylized_icon_2_back";
                this.scaleFactor = 0.7f;
                this.stylized = true;
                return;
            } else if (this.packageName.equalsIgnoreCase(context.getPackageName() + "_option5")) { // Internal icons with the third back and front images
                this.packageName = context.getPackageName();
                this.styleOption = 0;
                this.backImageName = "stylized_icon_3_back";
                this.frontImageName = "stylized_icon_3_front";
                this.scaleFactor = 0.7f;
                if (LauncherUtils.LARGER_STYLIZED_ICONS) {
                    this.scaleFactor = 0.85f;
                }
                return;
            }
            // Throws NameNotFoundException for a package that is not installed. The async loader
            // reports that as an invalid pack.
            packResources = packageManager.getResourcesForApplication(this.packageName);
            appResources = packResources;
            XmlResourceParser parser = null;

            int appfilterId = packResources.getIdentifier("appfilter", "xml", this.packageName);
            if (appfilterId > 0) {
                parser = packResources.getXml(appfilterId);
            }

            // Without an appfilter resource, parser stays null and no entries are loaded.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                try {
                    switch (name) {
                        case "item":
                            // Load application icons
                            String component = parser.getAttributeValue(null, "component");
                            String drawable = parser.getAttributeValue(null, "drawable");
                            if (drawable != null && component != null) {
                                IconEntry iconEntry = null;
                                // If a component appears twice, the later drawable replaces the
                                // earlier one. A calendar prefix on the same entry is kept.
                                if (!entries.containsKey(component)) {
                                    iconEntry = new IconEntry();
                                    entries.put(component, iconEntry);
                                } else {
                                    iconEntry = entries.get(component);
                                }
                                iconEntry.setDrawableName(drawable);
                            }
                            break;
                        case "scale":
                            // Load global scale factor
                            this.scaleFactor = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                            break;
                        case "iconback":
                            // Load global icon back
                            this.backImageName = readImageAttribute(parser);
                            break;
                        case "iconupon":
                            // Load global icon front
                            this.frontImageName = readImageAttribute(parser);
                            break;
                        case "iconmask":
                            // Load global icon mask
                            this.maskImageName = readImageAttribute(parser);
                            break;
                        case "calendar":
                            // Load dynamic calendar components
                            component = parser.getAttributeValue(null, "component");
                            String prefix = parser.getAttributeValue(null, "prefix");
                            if (prefix != null && component != null) {
                                IconEntry iconEntry = null;
                                if (!entries.containsKey(component)) {
                                    iconEntry = new IconEntry();
                                    entries.put(component, iconEntry);
                                } else {
                                    iconEntry = entries.get(component);
                                }
                                iconEntry.setPrefix(prefix);
                                try {
                                    // For "ComponentInfo{com.x/com.x.Main}" this yields "com.x". A
                                    // value without "{" is skipped silently.
                                    String calendarPackage = component.split("/")[0].split("\\{")[1];
                                    calendarComponents.add(calendarPackage);
                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    // A bad tag only skips itself. Parsing continues with the next element.
                    Log.e("IconPackManager", "loadIconPack: error load icon " + name, e);
                }
            }
            if (parser != null) parser.close();
        }
    }


    /**
     * Asks for icons of every calendar package to be refreshed for each user profile, so
     * date-based icons can change.
     */
    public void refreshCalendarIcons() {
        UserManagerCompat userManager = UserManagerCompat.getInstance(context);
        for (UserHandle user : userManager.getUserProfiles()) {
            for (String calendarPackage : calendarComponents) {
                LauncherUtils.refreshPackageIcons(context, user, calendarPackage);

            }
        }
    }

    /**
     * Load icon pack async
     *
     * @param listener    Loader listener
     * @param packageName New icon pack package name
     * @param context     Force close context
     */
    public void loadIconPackAsync(IconPackListener listener, String packageName, Context context) {
        // Loads on a background thread. Success ends in a process restart, and failure in a reset
        // preference.
        new IconPackLoader(packageName, listener, context).execute();
    }

    /**
     * IconEntry
     */
    public class IconEntry {

        private String prefix;
        private String drawableName;

        /**
         * Get prefix
         *
         * @return Return prefix or null
         */
        public String getPrefix() {
            return prefix;
        }

        /**
         * Get drawableName
         *
         * @return Return drawableName or null
         */
        public String getDrawableName() {
            return drawableName;
        }

        /**
         * Set prefix
         *
         * @param prefix
         */
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Set drawableName
         *
         * @param drawableName
         */
        public void setDrawableName(String drawableName) {
            this.drawableName = drawableName;
        }
    }

    /**
     * IconPackLoader
     */
    private class IconPackLoader extends AsyncTask<Void, Void, Boolean> {

        private String packageName;
        private IconPackListener listener;
        private Context context;

        /**
         * Constructor for onPostExecute forwarding
         *
         * @param packageName New package to load
         * @param listener    Listener object
         * @param context     Context for the result handling
         */
        private IconPackLoader(String packageName, IconPackListener listener, Context context) {
            this.packageName = packageName;
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                loadIconPack(packageName);
            } catch (Exception e) {
                Log.e("IconPackManager", "Error in Background IconPackLoader: ", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                try {
                    Toast.makeText(context, "Invalid icon pack!", Toast.LENGTH_SHORT).show();
                    // Clears the stored pack so the next start does not try to load the invalid
                    // one again.
                    LauncherUtils.getPrefs(context).edit().putString("pref_iconPackPackage", "").commit();
                } catch (Exception e) {
                    Log.e("IconPackManager", "Error: ", e);
                }
            } else {
                // Runs on the worker looper. The preference commits are synchronous, so the writes
                // are stored before the process kills itself and is restarted.
                new BackgroundTask(ThreadPool.getWorkerLooper()).execute(new Runnable() {
                    @Override
                    public void run() {
                        LauncherUtils.getDevicePrefs(context).edit().putString("pref_override_icon_shape", "").commit();
                        listener.onIconPackChanged();
                        LauncherAppState.getInstance().getIconCache().clear();
                        LauncherUtils.scheduleRestart(context);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        }
    }
}
