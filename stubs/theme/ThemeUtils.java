package theme;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for the UI kit's theme checks: no package skips the kit's theme and no theme is disabled here.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static boolean isPackageSkipped(Resources resources, String packageName) {
        return false;
    }

    public static boolean isThemeDisabled(Context context) {
        return false;
    }
}
