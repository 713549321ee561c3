/*
 * Orders app entries for the all-apps list by title through a label comparator, then by component
 * name, then by owning user. Entries of the current process's user come first, and other users are
 * ordered by serial number.
 */
package com.zalrevio.launcher.allapps;

import android.content.Context;
import android.os.UserHandle;

import com.zalrevio.launcher.compat.UserManagerCompat;
import com.zalrevio.launcher.AppInfo;

import java.util.Comparator;

import util.LabelComparator;

public class AppInfoComparator implements Comparator<AppInfo> {

    private final UserManagerCompat mUserManager;

    private final UserHandle mMyUser;

    private final LabelComparator mLabelComparator;

    public AppInfoComparator(Context context) {
        mUserManager = UserManagerCompat.getInstance(context);
        // Captured once so that each compare call can test an entry's user against the running
        // process's user.
        mMyUser = android.os.Process.myUserHandle();
        mLabelComparator = new LabelComparator();
    }

    @Override
    public int compare(AppInfo a, AppInfo b) {
        final int result = mLabelComparator.compare(a.title.toString(),
                b.title.toString());
        if (result != 0) {
            return result;
        }
        final int componentResult = a.componentName.compareTo(b.componentName);
        if (componentResult != 0) {
            return componentResult;
        }
        // Reached only when both title and component name tie; a belonging to this process's user
        // puts a first.
        if (mMyUser.equals(a.user)) {
            return -1;
        } else {
            return Long.valueOf(mUserManager.getSerialNumberForUser(a.user))
                    .compareTo(Long.valueOf(mUserManager.getSerialNumberForUser(b.user)));
        }
    }
}
