package com.zalrevio;

import static com.zalrevio.FoldersDbTest.installApp;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import app.folders.FoldersDbHelper;
import com.zalrevio.badge.BadgeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class H3bShotTmp {
    @Test
    public void shot() throws Exception {
        FoldersDbHelper helper = SettingsManager.getInstance(RuntimeEnvironment.getApplication()).getIabHelper();
        FoldersDbTest.storeFolder(helper, 0, "Tools", new String[] {"Alpha", "Beta", "Gamma", "Delta"},
                installApp("a.a", "Alpha", false), installApp("b.b", "Beta", false), installApp("c.c", "Gamma", false), installApp("d.d", "Delta", false));
        FoldersDbTest.reload(helper);
        for (int bg : new int[] {Color.WHITE, Color.BLACK}) {
            FolderVariables v = new FolderVariables(0, "Tools", bg, true, 1.0f, false, 1500, false,
                    Arrays.asList(new BadgeInfo("a.a", null, 5, false), new BadgeInfo("b.b", null, -999, false)));
            AppsFolderActivity a = Robolectric.buildActivity(AppsFolderActivity.class,
                    new Intent().putExtra("s115", v)).setup().visible().get();
            System.out.println("SHOT " + AppHost.screenshot(a, "h3b-folder-" + bg));
            View cell = ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.grid_layout)).getChildAt(0)).getChildAt(0)).getChildAt(0);
            cell.performLongClick();
            android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            android.view.View dv = d.getWindow().getDecorView();
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, dv.getWidth()), Math.max(1, dv.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
            dv.draw(new android.graphics.Canvas(b));
            try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/h3b-dialog-" + bg + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        }
    }
}
