package com.hihonor.android.os;

import android.os.Process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's user-handle extension: the user of a uid, and each user's custom label
 * (2 marks the clone-app user), which the host sets when it creates such a user.
 */
public class UserHandleEx {
    private static final int PER_USER_RANGE = 100000;
    private static final Map<Integer, Integer> LABELS = new ConcurrentHashMap<>();

    public static int getUserId(int uid) {
        return uid / PER_USER_RANGE;
    }

    public static int myUserId() {
        return getUserId(Process.myUid());
    }

    public static int getCustomLabel(int userId) {
        Integer label = LABELS.get(userId);
        return label == null ? 0 : label;
    }

    /** Labels a user (the host's part). */
    public static void setCustomLabel(int userId, int label) {
        LABELS.put(userId, label);
    }
}
