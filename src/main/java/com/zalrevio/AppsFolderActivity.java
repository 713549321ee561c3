/*
 * Shows one folder of apps as a popup grid, reading the folder's entries from the shared
 * FoldersDbHelper and display options from a FolderVariables parcel in the launch extras. onCreate
 * builds lists of titles, intents, component names and icons indexed by cell position, and each
 * cell carries its index as a string tag so the click and long-click handlers can look up the same
 * entry. A tap launches the app and closes the folder. A long press goes through
 * ItemLongClickListener, whose action listeners call back into openAppDetails, addShortcut and
 * removeItem; each of these dismisses the menu and ends this activity, so the folder closes behind
 * whichever action is chosen.
 */
package com.zalrevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalrevio.badge.BadgeInfo;
import app.folders.FoldersDbHelper;

import java.util.ArrayList;
import java.util.List;

public class AppsFolderActivity extends Activity   {
    String logTag = "AppsFolderActivity";
    /**
     * Passed back unchanged to the preferences screen in openPreferences.
     */
    private FolderInfo folderInfo;
    private FoldersDbHelper folderManager;
    private List<String> titles;
    private List<Intent> intents;
    /**
     * Package-visible so ItemLongClickListener can read the component name of a long-pressed cell.
     */
    List<String> componentNames;
    /**
     * Filled in onCreate in cell order, so addShortcut can take the icon for a position.
     */
    private ArrayList<Bitmap> icons;
    private List<BadgeInfo> badgeInfos;
    /**
     * Color.WHITE selects the darker popup tint, white text and the dark dialog theme. Any other
     * value gets the light tint and black text. Only Color.BLACK also triggers the window style.
     */
    int backgroundColor;
    /**
     * When true, every tap refreshes settings through SettingsHelper before acting.
     */
    private boolean showTips = true;
    /**
     * Decides in removeItem whether an entry is deleted or hidden.
     */
    private boolean isLocked;
    /**
     * A y position in pixels from the top of the screen. onCreate uses the screen height minus
     * this value as the bottom margin.
     */
    private int bottomOffset = 0;
    /**
     * Grid width in cells. onCreate lowers it to 3 or raises it to 5 depending on the app count.
     */
    private int columns = 4;
    private boolean isDarkTheme;
    /**
     * Index of this folder in FoldersDbHelper's lists. It also picks which side a small folder
     * aligns to.
     */
    private int folderPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No dimming behind the folder window
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.activity_apps_folder);
        this.setFinishOnTouchOutside(true);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no folder to show, so the activity closes at once.
        if (extras == null) {
            Log.e(logTag, "Error: intent extras doesn't presents");
            finishAndRemoveTask();

            return;
        }
        FolderVariables folderVariables = extras.getParcelable("s115");
        if (folderVariables == null) {
            Log.e(logTag, "Error: folderVariablesParcelable doesn't presents");
            finishAndRemoveTask();
            return;
        }
        folderInfo = extras.getParcelable("s105");
        folderPosition = folderVariables.getFolderPosition();
        folderManager = SettingsManager.getInstance(this).getFoldersDbHelper();
        // The three lists are read from the same folder position and indexed with the same i
        // below, so their entries must line up. titles sets the cell count.
        titles = folderManager.getTitles().get(folderPosition);
        intents = folderManager.getIntents().get(folderPosition);
        componentNames = folderManager.getFolder(folderPosition);
        backgroundColor = folderVariables.getBackgroundColor();
        showTips = folderVariables.getShowTips();
        float iconScale = folderVariables.getIconScale();
        isLocked = folderVariables.isLocked();
        bottomOffset = folderVariables.getBottomOffset();
        badgeInfos = folderVariables.getBadgeInfos();
        isDarkTheme = folderVariables.isDarkTheme();
        // && binds tighter than ||, so the window style applies to a black background, or to a
        // white one in dark theme.
        if (backgroundColor == Color.BLACK || (backgroundColor == Color.WHITE && isDarkTheme)){
            SettingsHelper.applyWindowStyle(getWindow());
        }
        icons = new ArrayList<>();
        IconCache iconCache = IconCache.getInstance();
        int textColor;
        int margin;
        int height;

        RelativeLayout baseLayout = findViewById(R.id.base_layout);
        ViewGroup gridLayout = findViewById(R.id.grid_layout);
        findViewById(R.id.cancel_layout).setOnClickListener(cellClickListener);

        baseLayout.setClipToOutline(true);
        int popupBgRes;
        // A white background gets a darker tint, gray in dark theme and black otherwise. Every
        // other color gets the light tint.
        if (backgroundColor == Color.WHITE) {
            if (isDarkTheme) {
                popupBgRes = R.color.littletransparent_gray;
            } else {
                popupBgRes = R.color.littletransparent_black;
            }
        } else {
            popupBgRes = R.color.littletransparent_white;
        }
        // Before API 22 the color resource replaces the background. From then on it only tints the
        // existing background, which keeps its outline for clipping.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            baseLayout.setBackground(ContextCompat.getDrawable(this, popupBgRes));
        } else {
            baseLayout.setBackgroundTintList(ContextCompat.getColorStateList(this, popupBgRes));
        }
        if (backgroundColor == Color.WHITE) {
            textColor = Color.WHITE;
        } else {
            textColor = Color.BLACK;
        }
        TextView folderTitle = findViewById(R.id.folder_title);
        folderTitle.setTextColor(textColor);
        findViewById(R.id.title_layout).setOnClickListener(cellClickListener);
        ((TextView) findViewById(R.id.settings_link_text)).setTextColor(textColor);

        folderTitle.setText(folderVariables.getTitle());
        int numApps = this.titles.size();
        // An empty folder builds no grid; it shows a toast and opens the folder's preferences
        // instead.
        if(numApps>0) {
            // In multi-window mode on API 24+, the XML layout params are kept and no positioning
            // is done.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode()) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                margin = getResources().getDimensionPixelSize(R.dimen.folder_margins);
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                // Column choice by count: under 7 apps get 3 columns, 7 to 16 keep 4, and 17 to 25
                // get 5. 26 or more keep 4 with neither side nor bottom anchoring. Only folders
                // under 17 apps are pushed to a side.
                if (numApps < 17) {
                    if (numApps < 7) {
                        columns = 3;
                    }
                    // In portrait, positions 0 and 2 align to the start and 1 and 4 to the end. In
                    // landscape, 0 and 1 align to the start and 3 and 4 to the end. Other
                    // positions stay centered.
                    if (isPortrait) {
                        if (folderPosition == 0 || folderPosition == 2) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        } else if (folderPosition == 1 || folderPosition == 4) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        }
                    } else {
                        if (folderPosition < 2) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        } else if (folderPosition == 3 || folderPosition == 4) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        }
                    }
                } else if (numApps < 26) {
                    columns = 5;
                }
                if (numApps < 26) {
                    height = getResources().getDisplayMetrics().heightPixels;
                    // The row count, e.g. 10 apps in 4 columns gives ceil(2.5) = 3 rows.
                    int rows = (int) Math.ceil((float) numApps / (float) columns);
                    // Anchors to the bottom when one row height (the screen height split over rows
                    // plus one) exceeds the space below bottomOffset. For example, with height
                    // 2000, bottomOffset 1800 and 3 rows, 500 > 200, so the grid sits 200 px above
                    // the bottom.
                    if (height / (rows + 1) > height - bottomOffset) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.bottomMargin = height - bottomOffset;
                    }
                }
                baseLayout.setLayoutParams(layoutParams);
            }
            TableLayout tableLayout = new TableLayout(this);
            // Columns are stretched only for 4 or 5 columns. Shrinking is always on, so long
            // titles can't push the table wider than its parent.
            if (columns > 3) {
                tableLayout.setStretchAllColumns(true);
            }
            tableLayout.setShrinkAllColumns(true);
            gridLayout.addView(tableLayout);
            TableRow tableRow = new TableRow(this);

            String componentName;
            int badgeCount;
            // column counts the cells in the current row; once it reaches columns, the row is
            // committed and a new one starts with this cell. With 5 apps in 3 columns, cells 0 to
            // 2 fill row one, cell 3 starts row two at column 1, and cell 4 joins it.
            for (int i = 0, column = 0; i < numApps; i++) {
                componentName = componentNames.get(i);
                LinearLayout cellLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.folder_cell_layout, tableRow, false);
                ImageView cellImageView = cellLayout.findViewById(R.id.cell_image);
                Bitmap bitmap = iconCache.getIcon(this, componentName, iconScale);
                // Added in loop order so icons stays aligned with the other lists for addShortcut.
                icons.add(bitmap);
                cellImageView.setImageBitmap(bitmap);
                badgeCount = getBadgeCount(componentName);
                if (badgeCount > 0) {
                    ((ImageView) cellLayout.findViewById(R.id.badge_image)).setImageBitmap(
                            iconCache.getResourceBitmap(this, R.drawable.badge_text, false));
                    ((TextView) cellLayout.findViewById(R.id.badge_text)).setText(
                            String.valueOf(badgeCount));
                } else if (badgeCount == -999) {
                    // -999 is shown as a dot badge without a number
                    ((ImageView) cellLayout.findViewById(R.id.badge_image)).setImageBitmap(
                            iconCache.getResourceBitmap(this, R.drawable.badge_dot, false));
                }
                TextView cellTextView = cellLayout.findViewById(R.id.cell_text);
                cellTextView.setTextColor(textColor);
                cellTextView.setText(titles.get(i));
                // The index tag is how both listeners find the entry. Views without a tag are
                // treated as non-cells.
                cellLayout.setTag(i + "");
                cellLayout.setOnClickListener(cellClickListener);
                cellLayout.setOnLongClickListener(cellLongClickListener);
                if (column < columns) {
                    tableRow.addView(cellLayout);
                } else {
                    tableLayout.addView(tableRow);
                    tableRow = new TableRow(this);
                    tableRow.addView(cellLayout);
                    column = 0;
                }
                column++;
            }
            // The last row is still pending after the loop. numApps > 0 guarantees it holds at
            // least one cell.
            tableLayout.addView(tableRow);
        } else {
            Toast.makeText(this, R.string.folder_is_empty, Toast.LENGTH_SHORT).show();
            openPreferences();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Returns the count of the first BadgeInfo whose package matches the component's package,
     * ignoring case, and whose keyword is null or appears in the full flattened name. For example,
     * keyword "Main" matches "pkg/pkg.MainActivity". Returns 0 when nothing matches or the name
     * can't be parsed.
     */
    private int getBadgeCount(String componentName) {
        int badgeCount = 0;
        ComponentName component = ComponentName.unflattenFromString(componentName);
        if (component == null){
            Log.e(logTag, "GBC: Error parsing component name: " + componentName);
            return badgeCount;
        }
        String packageName = component.getPackageName();
        for (BadgeInfo badgeInfo : badgeInfos) {
            if (packageName.equalsIgnoreCase(badgeInfo.getPackageName())) {
                String keyword = badgeInfo.getKeyword();
                if (keyword == null) {
                    return getBadgeCountOf(badgeInfo);
                } else {
                    if (componentName.contains(keyword)) {
                        return getBadgeCountOf(badgeInfo);
                    }
                }
            }
        }
        return badgeCount;
    }

    private int getBadgeCountOf(BadgeInfo badgeInfo) {
        return badgeInfo.getCount();
    }

    /**
     * True only when at least one activity accepts the intent under MATCH_DEFAULT_ONLY. A null
     * intent counts as unresolvable.
     */
    private boolean isIntentResolvable(Intent intent) {
        if(intent == null) return false;
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Shared by the cells, the title bar and the cancel area. The title opens preferences, a
     * tagged cell launches its intent, and anything else just closes the folder.
     */
    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showTips) {
                SettingsHelper.refreshSettings(getApplicationContext());
            }
            if (v.getId() == R.id.title_layout) {
                openPreferences();
            }
            if (v.getTag() != null) {
                // The tag is the cell index set in onCreate, which also indexes intents.
                int itemNumber = Integer.parseInt(v.getTag().toString());
                Intent intent = intents.get(itemNumber);
                if (isIntentResolvable(intent)) {
                    // setFlags replaces the stored intent's flags so the app starts in its own
                    // task rather than this popup's.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(logTag, "Error ", e);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.application_not_found, Toast.LENGTH_SHORT).show();
                }
                finishAndRemoveTask();
            }
            finishAndRemoveTask();
        }
    };

    /**
     * Opens WPPreferencesActivity for this folder, passing a folder flag, the folder position and
     * folderInfo. The screen is started from the application context, which needs NEW_TASK because
     * it isn't an activity. A launch failure is only logged.
     */
    private void openPreferences() {
        Intent intent = new Intent(getApplicationContext(), WPPreferencesActivity.class);
        intent.putExtra("s109", true);
        intent.putExtra("s1010", folderPosition);
        intent.putExtra("s105", folderInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        finishAndRemoveTask();
        try {
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(logTag, "Error ", e);
        }
    }

    /**
     * One listener instance serves every cell. It records the pressed position before showing its
     * menu.
     */
    View.OnLongClickListener cellLongClickListener = new ItemLongClickListener(this);
    /**
     * Also returns true when the activity can't be found, so such entries get the menu without
     * uninstall.
     */
    boolean isSystemApp(String componentName) {
        try {
            return (getPackageManager().getActivityInfo(ComponentName.unflattenFromString(componentName), 0).applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @SuppressLint("ApplySharedPref")
    void removeItem(DialogInterface dialog, int position) {
        if (isLocked || SettingsHelper.isPinned(AppsFolderActivity.this)) {
            folderManager.deleteItem(folderPosition, intents.get(position));
        } else {
            folderManager.hideItem(folderPosition, componentNames.get(position), titles.get(position), intents.get(position));
        }
        dialog.dismiss();
        finishAndRemoveTask();
    }

    /**
     * Asks a launcher to create a home shortcut from this cell's title, icon and intent. Before
     * Android O, the legacy INSTALL_SHORTCUT broadcast is sent without restriction. From O on, it
     * uses an app-specific action and reaches only receivers holding the named permission.
     */
    void addShortcut(DialogInterface dialog, int position) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        } else {
            intent = new Intent("ipc_launcher_action");
            intent.putExtra("installShortcut", true);
        }
        intent.putExtra("duplicate", true);
        intent.putExtra("fromWP", true);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, titles.get(position));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icons.get(position));
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intents.get(position));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        dialog.dismiss();
        finishAndRemoveTask();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                sendBroadcast(intent);
            } else {
                sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
            }
        } catch (Exception e) {
            Log.e(logTag, "Error: send broadcast ", e);
        }
    }

    /**
     * Any failure, such as a missing package or no settings screen, shows a toast. The menu is
     * dismissed and the folder closed either way.
     */
    void openAppDetails(DialogInterface dialog, String componentName) {
        try {
            String packageName = AppsFolderActivity.this.getPackageManager().getActivityInfo(ComponentName.unflattenFromString(componentName), 0).packageName;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(AppsFolderActivity.this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(logTag, "Unable to launch settings", e);
        }
        dialog.dismiss();
        finishAndRemoveTask();
    }
}
