/*
 * Shows the action menu for a long-pressed folder cell. Each press stores the cell position,
 * component name and labels in fields that the chosen DialogInterface listener reads back when an
 * item is tapped, so those listeners rely on this state being set before the dialog appears. Apps
 * that isSystemApp reports as system apps get a menu without uninstall, and the others get the
 * uninstall menu.
 */
package com.zalrevio;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

class ItemLongClickListener implements View.OnLongClickListener  {
    final AppsFolderActivity folderActivity;
    /**
     * Overwritten on every long press and read by ActionClickListener and
     * PermanentActionClickListener.
     */
    String componentName;
    int position;
    String[] actionLabels;
    Context context;

    ItemLongClickListener(AppsFolderActivity folderActivity) {
        this.folderActivity = folderActivity;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only cells carry a tag. Untagged views return false, so the press isn't consumed.
        if (v.getTag() != null) {
            position = Integer.parseInt(v.getTag().toString());
            context = folderActivity;
            // A white folder background gets the dark dialog theme, and any other color gets the
            // light one.
            AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    folderActivity.backgroundColor == Color.WHITE ?
                            R.style.ThemeAlertDialogDark : R.style.ThemeAlertDialogLight);
            componentName = folderActivity.componentNames.get(position);
            if (!folderActivity.isSystemApp(componentName)) {
                actionLabels = context.getResources().getStringArray(R.array.actions_uninstall);
                builder.setItems(actionLabels, new ActionClickListener(this));
            } else {
                actionLabels = context.getResources().getStringArray(R.array.actions_permanent);
                builder.setItems(actionLabels, new PermanentActionClickListener(this));
            }
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window and removed dimming leave only the tinted panel visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.show();
            int bgColor;
            // The tint mirrors the folder background: the black variant on white, and the white
            // variant otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (folderActivity.backgroundColor == Color.WHITE) {
                    bgColor = R.color.littlelittletransparent_black;
                } else {
                    bgColor = R.color.littlelittletransparent_white;
                }
                dialog.getListView().setBackground(ContextCompat.getDrawable(context, bgColor));
            } else {
                View dialogPanel = null;
                try {
                    // The panel is two parents above the list view. If that lookup or cast fails,
                    // the list itself is tinted instead.
                    dialogPanel = (View) dialog.getListView().getParent().getParent();
                } catch (Exception e) {
                    Log.e(folderActivity.logTag, "AlertDialog Error: view not found", e);
                }
                if (folderActivity.backgroundColor == Color.WHITE) {
                    bgColor = R.color.littlelittletransparent_black;
                } else {
                    bgColor = R.color.littlelittletransparent_white;
                }
                if (dialogPanel != null) {
                    dialogPanel.setBackgroundTintList(ContextCompat.getColorStateList(context, bgColor));
                } else {
                    dialog.getListView().setBackgroundTintList(ContextCompat.getColorStateList(context, bgColor));
                }
            }
            // Returning true consumes the press so the cell's click listener doesn't also fire.
            return true;
        }
        return false;
    }
}
