package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;

/**
 * Stand-in for the UI kit's side-by-side (left item) helper of the bottom container: keeps whether the left
 * item may blur. No side-by-side item exists here, so it is never blurred and side blur is never disabled.
 */
public class YoYoBysideHelper {
    private boolean leftItemEnabled = true;

    public static boolean isYoYoSupported(Context context) {
        return false;
    }

    void setLeftItemEnabled(boolean enabled) {
        leftItemEnabled = enabled;
    }

    boolean isLeftItemBlurred() {
        return false;
    }

    boolean isLeftItemChanged(boolean reset) {
        return false;
    }

    boolean isSideBlurDisabled() {
        return false;
    }
}
