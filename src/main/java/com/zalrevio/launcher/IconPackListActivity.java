/*
 * Lists installed icon packs, with a built-in default entry first, and forwards the icon the user
 * eventually picks. Packs are found by querying the package manager for several launcher theme
 * actions and categories, keeping one entry per package. Tapping the default entry opens
 * IconListFromAppsActivity and any other opens IconListActivity for that package; both receive
 * this screen's colors and run under request code 1. A RESULT_OK from either is passed straight
 * back as this activity's result before it finishes, so the caller sees the extras set by
 * whichever picker ran.
 */
package com.zalrevio.launcher;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconPackListActivity extends ListActivity {
    private IconPackAdapter packAdapter;
    private int textColor = 0;
    private int backgroundColor = 0;

    /**
     * Each query adds every activity answering one theme action or category, so the same package
     * can appear several times.
     */
    private List<ResolveInfo> loadIconPacks() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> packs = new ArrayList<>();

        packs.addAll(pm.queryIntentActivities(
                new Intent("com.novalauncher.THEME"), 0));

        packs.addAll(pm.queryIntentActivities(
                new Intent("org.adw.launcher.THEMES"), 0));

        packs.addAll(pm.queryIntentActivities(
                new Intent("com.dlto.atom.launcher.THEME"), 0));

        packs.addAll(pm.queryIntentActivities(
                new Intent("com.gau.go.launcherex.theme"), 0));

        packs.addAll(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory("com.anddoes.launcher.THEME"), 0));

        packs.addAll(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory("com.teslacoilsw.launcher.THEME"), 0));

        packs.addAll(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory("com.fede.launcher.THEME_ICONPACK"), 0));

        // Suppression des doublons (par nom de package)
        Map<String, ResolveInfo> unique = new HashMap<>();
        // Keyed by package, a later match replaces an earlier one, so the last query that found a
        // package decides its entry; HashMap iteration leaves the returned order unspecified.
        for (ResolveInfo pack : packs) {
            unique.put(pack.activityInfo.packageName, pack);
        }

        return new ArrayList<>(unique.values());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from request 1 is forwarded; a cancelled picker returns here and
        // the list stays open.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve background and text colors
        Intent i = getIntent();
        // Kept in fields so onListItemClick can pass the same colors on to the picker it opens.
        backgroundColor = i.getIntExtra("com.zalrevio.launcher.BACKGROUND_COLOR", 0);
        textColor = i.getIntExtra("com.zalrevio.launcher.TEXT_COLOR", 0);

        Drawable bg = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.icon_list_background)).mutate();
        DrawableCompat.setTint(bg, backgroundColor);
        getWindow().getDecorView().setBackground(bg);

        setContentView(R.layout.icon_pack_list);

        // Apply title text color
        TextView title = findViewById(R.id.icon_pack_list_title);
        title.setTextColor(textColor);

        TextView getPacksTextView = findViewById(R.id.get_icon_pack_button);
        // Opens a store search through the market: scheme, falling back to a web search page when
        // no app handles that scheme.
        getPacksTextView.setOnClickListener(v -> {
        try {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=icon pack")));
        } catch (ActivityNotFoundException e) {
        startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/search?q=icon pack")));
        }
        });

        List<ResolveInfo> packs = loadIconPacks();

        // A synthetic entry with the marker package name system.default.icons stands for the
        // system icons. It is inserted at index 0 after deduplication, so it always comes first,
        // and the same string is matched in onListItemClick and getView.
        ResolveInfo defaultIconPack = new ResolveInfo();
        ActivityInfo defaultActivityInfo = new ActivityInfo();
        defaultIconPack.activityInfo = defaultActivityInfo;
        defaultActivityInfo.packageName = "system.default.icons";
        defaultActivityInfo.name = "Default";
        packs.add(0,defaultIconPack);

        packAdapter = new IconPackAdapter(packs);
        setListAdapter(packAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ResolveInfo pack = packAdapter.getItem(position);

        // The marker package leads to the installed-app icons rather than an icon pack.
        if ("system.default.icons".equals(pack.activityInfo.packageName)) {
            Intent intent = new Intent(this, IconListFromAppsActivity.class);
            intent.putExtra("com.zalrevio.launcher.BACKGROUND_COLOR", backgroundColor);
            intent.putExtra("com.zalrevio.launcher.TEXT_COLOR", textColor);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(this, IconListActivity.class);
            intent.putExtra("com.zalrevio.launcher.BACKGROUND_COLOR", backgroundColor);
            intent.putExtra("com.zalrevio.launcher.TEXT_COLOR", textColor);
            // IconListActivity reads this package name to load the pack's resources.
            intent.putExtra("icon_pack_package_name", pack.activityInfo.packageName);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Rows reuse recycled views, with a ViewHolder in the view tag caching the icon and label
     * lookups.
     */
    private class IconPackAdapter extends ArrayAdapter<ResolveInfo> {
        private final LayoutInflater inflater;

        public IconPackAdapter(List<ResolveInfo> data) {
            super(IconPackListActivity.this, R.layout.icon_pack_row, data);
            inflater = LayoutInflater.from(IconPackListActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.icon_pack_row, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.icon_pack_icon);
                holder.label = convertView.findViewById(R.id.icon_pack_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResolveInfo info = getItem(position);
            if (info != null) {
                String packageName = info.activityInfo.packageName;
                // The marker entry has no real package to load from, so it gets a string resource
                // label and this app's own launcher icon.
                if ("system.default.icons".equals(packageName)) {
                    holder.label.setText(R.string.default_icon_pack);
                    holder.icon.setImageResource(R.mipmap.ic_launcher);
                } else {
                    holder.label.setText(info.loadLabel(getPackageManager()));
                    holder.icon.setImageDrawable(info.loadIcon(getPackageManager()));
                }
            }

            // Apply text color
            if (textColor != 0) {
                // A color of 0, the default when no extra was passed, leaves the row layout's
                // label color.
                holder.label.setTextColor(textColor);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }
}
