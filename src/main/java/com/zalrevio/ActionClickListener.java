/*
 * Runs the action picked from the long-press menu of an app that isSystemApp reports as not a
 * system app. The menu index selects an action on the owning AppsFolderActivity, using the
 * component name and cell position that ItemLongClickListener stored just before showing the
 * dialog. The uninstall action is handled here directly rather than in the activity.
 */
package com.zalrevio;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

class ActionClickListener implements DialogInterface.OnClickListener {
    final ItemLongClickListener listener;

    ActionClickListener(ItemLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item indexes follow the order of the labels given to the dialog. Indexes 0 to 2 map to
        // the same actions as in PermanentActionClickListener, and 3 adds uninstall.
        switch (which) {
            case 0:
                listener.folderActivity.openAppDetails(dialog, listener.componentName);
                break;
            case 1:
                listener.folderActivity.addShortcut(dialog, listener.position);
                break;
            case 2:
                listener.folderActivity.removeItem(dialog, listener.position);
                break;
            case 3:
                try {
                    // Resolves the package that owns the stored activity. If the package is gone,
                    // NameNotFoundException is caught below and a toast is shown instead.
                    String packageName = listener.folderActivity.getPackageManager().getActivityInfo(
                            ComponentName.unflattenFromString(listener.componentName),0).packageName;
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package",packageName, null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // The menu and folder close before the uninstall screen starts. NEW_TASK lets
                    // that screen open outside the finishing folder's task.
                    dialog.dismiss();
                    listener.folderActivity.finishAndRemoveTask();
                    if (intent.resolveActivity(listener.folderActivity.getPackageManager()) == null) {
                        Toast.makeText(listener.context, R.string.error_while_uninstalling, Toast.LENGTH_SHORT).show();
                    } else {
                        try{
                            listener.folderActivity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(listener.folderActivity.logTag, "Error ", e);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(listener.context, R.string.error_while_uninstalling, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
