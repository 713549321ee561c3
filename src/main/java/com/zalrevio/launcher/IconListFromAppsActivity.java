/*
 * Lets the user pick an app's launcher activity by its icon and returns its ComponentName.
 * onCreate sets up colors and column width as the icon pack picker does. It then queries launcher
 * activities on a worker thread and installs the adapter and click handler on the UI thread. A tap
 * returns RESULT_OK with a selected_component extra and finishes.
 */
package com.zalrevio.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;

public class IconListFromAppsActivity extends Activity {
    private int backgroundColor = 0;
    private int textColor = 0;

    private GridView appGrid;
    private AppAdapter adapter;

    private int iconSize = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve background and text colors
        Intent i = getIntent();
        backgroundColor = i.getIntExtra("com.zalrevio.launcher.BACKGROUND_COLOR", 0);
        textColor = i.getIntExtra("com.zalrevio.launcher.TEXT_COLOR", 0);

        Drawable bg = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.icon_list_background)).mutate();
        DrawableCompat.setTint(bg, backgroundColor);
        getWindow().getDecorView().setBackground(bg);

        setContentView(R.layout.icon_list);

        // Apply title text color
        TextView title = findViewById(R.id.icon_list_title);
        title.setTextColor(textColor);

        Toast.makeText(this, R.string.icon_list_hint, Toast.LENGTH_LONG).show();

        appGrid = findViewById(R.id.icon_grid);
        // Built only for iconBitmapSize, which sizes both the cells and the column width (icon
        // plus a quarter).
        DeviceProfile profile = new DeviceProfile(IconListFromAppsActivity.this);
        iconSize = profile.iconBitmapSize;
        appGrid.setColumnWidth(iconSize + (int) (iconSize * 0.25f));

        // The package query runs off the UI thread; adapter is assigned on the UI thread before
        // the click listener that reads it is installed.
        new Thread(() -> {
            PackageManager pm = getPackageManager();
            // ACTION_MAIN with CATEGORY_LAUNCHER matches the launcher entry points of installed
            // apps.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

            runOnUiThread(() -> {
                adapter = new AppAdapter(apps);
                appGrid.setAdapter(adapter);

                appGrid.setOnItemClickListener((parent, view, position, id) -> {
                    ResolveInfo selectedApp = (ResolveInfo) adapter.getItem(position);
                    Intent resultIntent = new Intent();
                    // Built from the resolved activity's package and class name so the caller can
                    // address that exact activity.
                    resultIntent.putExtra("selected_component", new ComponentName(
                            selectedApp.activityInfo.packageName,
                            selectedApp.activityInfo.name
                    ));
                    setResult(RESULT_OK, resultIntent);
                    finish();
                });
            });
        }).start();
    }

    private class AppAdapter extends BaseAdapter {
        private final List<ResolveInfo> apps;

        public AppAdapter(List<ResolveInfo> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (convertView == null)
                    ? new ImageView(IconListFromAppsActivity.this)
                    : (ImageView) convertView;

            // Layout params and scale type are set once per new view; recycled views keep them.
            if (convertView == null) {
                imageView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            ResolveInfo app = apps.get(position);
            // Icons are loaded from the PackageManager every time a cell is bound, on the UI
            // thread, with no caching.
            Drawable icon = app.loadIcon(getPackageManager());
            imageView.setImageDrawable(icon);
            return imageView;
        }
    }
}
