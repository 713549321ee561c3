/*
 * Shows every drawable listed by one icon pack in a grid and returns the tapped one to the caller.
 * onCreate applies the colors passed in the intent, sizes grid columns from
 * DeviceProfile.iconBitmapSize and calls loadIcons. loadIcons reads the pack on a worker thread
 * and hands the finished lists to the UI thread. A tap sets RESULT_OK with the pack package and
 * drawable name and finishes.
 */
package com.zalrevio.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.iconpack.IconPackManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IconListActivity extends Activity {
    private String iconPackPackage;
    private GridView iconGrid;
    private int backgroundColor = 0;
    private int textColor = 0;

    private int iconSize = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve background and text colors
        Intent i = getIntent();
        // A missing extra yields 0, which is then used as the tint and text color as is.
        backgroundColor = i.getIntExtra("com.zalrevio.launcher.BACKGROUND_COLOR", 0);
        textColor = i.getIntExtra("com.zalrevio.launcher.TEXT_COLOR", 0);

        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable bg = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.icon_list_background)).mutate();
        DrawableCompat.setTint(bg, backgroundColor);
        getWindow().getDecorView().setBackground(bg);

        setContentView(R.layout.icon_list);

        // Apply title text color
        TextView title = findViewById(R.id.icon_list_title);
        title.setTextColor(textColor);

        Toast.makeText(this, R.string.icon_list_hint, Toast.LENGTH_LONG).show();

        iconPackPackage = getIntent().getStringExtra("icon_pack_package_name");

        iconGrid = findViewById(R.id.icon_grid);
        // Runs the full DeviceProfile setup, including the XML profile load, on the UI thread to
        // obtain iconBitmapSize.
        DeviceProfile profile = new DeviceProfile(IconListActivity.this);
        iconSize = profile.iconBitmapSize;
        // Columns are a quarter wider than the icon, so 100 px gives 125 px.
        iconGrid.setColumnWidth(iconSize + (int) (iconSize * 0.25f));

        loadIcons();
    }

    private void loadIcons() {
        // Pack loading runs off the UI thread; the lists are read, and the grid touched, only
        // inside runOnUiThread.
        new Thread(() -> {
            try {
                List<Drawable> iconList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();

                Resources res = getPackageManager().getResourcesForApplication(iconPackPackage);

                IconPackManager iconPackManager = new IconPackManager(this);

                iconPackManager.loadIconPack(iconPackPackage);

                // iconList and nameList grow together, so one index names the same icon in both,
                // which the click handler relies on.
                for (Map.Entry<String, IconPackManager.IconEntry> entry : iconPackManager.getEntries().entrySet()) {
                    String resourceName = entry.getValue().getDrawableName();
                    // Entries with no drawable name, or whose name getIdentifier cannot resolve
                    // (it returns 0), are skipped.
                    if (resourceName == null) continue;
                    int resId = res.getIdentifier(resourceName, "drawable", iconPackPackage);
                    if (resId != 0) {
                        iconList.add(res.getDrawable(resId));
                        nameList.add(resourceName); // ici tu stockes le nom de l'icône
                    }
                }

                runOnUiThread(() -> {
                    // With no usable icons, the screen shows an error but stays open with an empty
                    // grid.
                    if (iconList.isEmpty()) {
                        Log.e("IconListActivity", "loadIcons: icons not found");
                        Toast.makeText(this, R.string.icon_pack_load_error, Toast.LENGTH_LONG).show();
                    } else {
                        IconAdapter adapter = new IconAdapter(iconList);
                        iconGrid.setAdapter(adapter);
                        iconGrid.setOnItemClickListener((parent, view, position, id) -> {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("icon_pack_package_name", iconPackPackage);
                            resultIntent.putExtra("icon_name", nameList.get(position)); // nom de la ressource
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        });
                    }
                });

            } catch (Exception e) {
                // Any failure, including a pack package that cannot be found, shows a short error
                // and finishes without calling setResult, so the caller gets RESULT_CANCELED.
                Log.e("IconListActivity", "loadIcons: Unable to load icons from this Icon Pack", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.icon_pack_load_error, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }).start();
    }

    private class IconAdapter extends BaseAdapter {
        private final List<Drawable> icons;

        public IconAdapter(List<Drawable> icons) {
            this.icons = icons;
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (convertView == null)
                    ? new ImageView(IconListActivity.this)
                    : (ImageView) convertView;

            // Size and scale type are set only on new views; recycled ones already carry them.
            if (convertView == null) {
                imageView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            imageView.setImageDrawable(icons.get(position));
            return imageView;
        }
    }
}
