package com.hihonor.android.util;

import android.content.Context;
import android.hardware.display.DisplayManager;

import host.Host;

/** Stand-in for the vendor's PC-projection query: the phone casts to a PC while a presentation display is connected. */
public class HwPCUtilsEx {
    public static boolean isPcCastMode() {
        DisplayManager manager = (DisplayManager) Host.app().getSystemService(Context.DISPLAY_SERVICE);
        return manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }
}
