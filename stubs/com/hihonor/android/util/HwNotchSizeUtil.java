package com.hihonor.android.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import host.Host;

/** Stand-in for the vendor's notch query: the default display has a notch where it has a cutout. */
public class HwNotchSizeUtil {
    public static boolean hasNotchInScreen() {
        DisplayManager manager = (DisplayManager) Host.app().getSystemService(Context.DISPLAY_SERVICE);
        Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
        return display != null && display.getCutout() != null;
    }
}
