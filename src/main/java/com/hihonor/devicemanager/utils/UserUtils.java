package com.hihonor.devicemanager.utils;

import android.content.Context;
import android.os.UserManager;

/**
 * State of the current user.
 */
public final class UserUtils {
    private UserUtils() {
    }

    /**
     * True when the user's credential-protected storage is unlocked, so the service may be bound.
     */
    public static boolean isUserUnlocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager != null && userManager.isUserUnlocked();
    }
}
