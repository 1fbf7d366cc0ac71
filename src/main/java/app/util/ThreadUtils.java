/*
 * Tests for the main thread by comparing loopers, and offers a deprecated mask that forwards to
 * StringMasker.
 */
package app.util;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    @Deprecated
    public static String mask(String s) {
        return StringMasker.mask(s);
    }
}
