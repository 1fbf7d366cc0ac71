package com.hihonor.android.view;

import android.graphics.Rect;

/** Stand-in for the vendor's curved-display side region: the insets that keep content off the curved sides. */
public class DisplaySideRegionEx {
    private final Rect safeInsets;

    DisplaySideRegionEx(Rect safeInsets) {
        this.safeInsets = safeInsets;
    }

    public Rect getSafeInsets() {
        return new Rect(safeInsets);
    }
}
