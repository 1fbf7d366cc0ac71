package com.hihonor.android.fsm;

import com.hihonor.android.os.SystemPropertiesEx;

/** Stand-in for the vendor's fold-screen query: the fold type of the device, the property "ro.config.fold_screen_type" (0: none). */
public class FoldScreenManagerEx {
    public static int getFoldScreenType() {
        return SystemPropertiesEx.getInt("ro.config.fold_screen_type", 0);
    }
}
