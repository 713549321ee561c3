/*
 * Wraps the system UserManager in a lazily created process-wide instance and passes serial number
 * and profile list queries straight through to it.
 */
package com.zalrevio.launcher.compat;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.List;

/**
 * The user profiles of this device, through UserManager.
 */
public class UserManagerCompat {

    private static UserManagerCompat instance;
    private final UserManager userManager;

    private UserManagerCompat(Context context) {
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    public static synchronized UserManagerCompat getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so holding the singleton does not keep the first
            // caller's activity alive.
            instance = new UserManagerCompat(context.getApplicationContext());
        }
        return instance;
    }

    public long getSerialNumberForUser(UserHandle user) {
        return userManager.getSerialNumberForUser(user);
    }

    public List<UserHandle> getUserProfiles() {
        return userManager.getUserProfiles();
    }
}
