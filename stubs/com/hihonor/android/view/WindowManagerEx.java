package com.hihonor.android.view;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.hihonor.android.os.SystemPropertiesEx;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the vendor's window-manager extension. Window blur is a feature of the device (the
 * property "persist.sys.window_blur"); the blur settings of each view and the vendor flags of each
 * window's attributes are kept here. The side region of a curved display is the cutout's waterfall.
 */
public class WindowManagerEx {
    private static final Map<View, float[]> BLUR = new WeakHashMap<>();

    public static boolean getBlurFeatureEnabled() {
        return SystemPropertiesEx.getBoolean("persist.sys.window_blur", false);
    }

    /** Per view: enabled, progress, mask colour enabled, mode. */
    private static synchronized float[] blur(View view) {
        return BLUR.computeIfAbsent(view, v -> new float[4]);
    }

    public static void setBlurEnabled(View view, boolean enabled) {
        blur(view)[0] = enabled ? 1 : 0;
    }

    public static void setBlurProgress(View view, float progress) {
        blur(view)[1] = progress;
    }

    public static void setMaskColorEnabled(View view, boolean enabled) {
        blur(view)[2] = enabled ? 1 : 0;
    }

    public static void setBlurMode(View view, int mode) {
        blur(view)[3] = mode;
    }

    public static class LayoutParamsEx {
        private static final Map<WindowManager.LayoutParams, int[]> EXTRAS = new WeakHashMap<>();
        private final WindowManager.LayoutParams params;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            this.params = params;
        }

        /** Per window attributes: vendor flags, blur style, side mode. */
        private int[] extras() {
            synchronized (EXTRAS) {
                return EXTRAS.computeIfAbsent(params, p -> new int[3]);
            }
        }

        public void addHwFlags(int flags) {
            extras()[0] |= flags;
        }

        public void setBlurStyle(int style) {
            extras()[1] = style;
        }

        /** Mode 1 lays the window out over the curved sides too. */
        public void setDisplaySideMode(int mode) {
            extras()[2] = mode;
            params.layoutInDisplayCutoutMode = mode == 1 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }

        public static DisplaySideRegionEx getDisplaySideRegion(WindowInsets insets) {
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout == null || Insets.NONE.equals(cutout.getWaterfallInsets())) {
                return null;
            }
            Insets sides = cutout.getWaterfallInsets();
            return new DisplaySideRegionEx(new Rect(sides.left, sides.top, sides.right, sides.bottom));
        }
    }
}
