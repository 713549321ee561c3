/*
 * Holds the label, component and user profile of one launchable app, as Launcher builds them for
 * its all-apps dialog.
 */
package com.zalrevio.launcher;

import android.content.ComponentName;
import android.os.UserHandle;

/**
 * One launchable app of the all-apps list.
 */
public class AppInfo {

    public CharSequence title;
    public ComponentName componentName;
    public UserHandle user;

    public AppInfo(CharSequence title, ComponentName componentName, UserHandle user) {
        this.title = title;
        this.componentName = componentName;
        this.user = user;
    }
}
