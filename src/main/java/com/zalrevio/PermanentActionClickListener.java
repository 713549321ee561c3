/*
 * Runs the action picked from the long-press menu of a system app. Index 0 opens app details, 1
 * adds a home shortcut and 2 removes the entry, each through the folder activity using the stored
 * component name and position.
 */
package com.zalrevio;

import android.content.DialogInterface;

class PermanentActionClickListener implements DialogInterface.OnClickListener {
    final ItemLongClickListener listener;

    PermanentActionClickListener(ItemLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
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
        }
    }
}
