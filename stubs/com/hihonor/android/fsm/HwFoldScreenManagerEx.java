package com.hihonor.android.fsm;

import com.hihonor.android.os.SystemPropertiesEx;

/**
 * Stand-in for the vendor's fold-screen state: the current display mode is the property
 * "persist.sys.fold_display_mode" (0: unknown, 1: unfolded, 2: folded); the device folds vertically
 * inward where "ro.config.fold_vertical_inward" is true.
 */
public class HwFoldScreenManagerEx {
    public static int getDisplayMode() {
        return SystemPropertiesEx.getInt("persist.sys.fold_display_mode", 0);
    }

    public static boolean isVerticalInwardFoldDevice() {
        return SystemPropertiesEx.getBoolean("ro.config.fold_vertical_inward", false);
    }
}
