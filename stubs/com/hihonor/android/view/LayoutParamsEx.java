package com.hihonor.android.view;

import android.view.WindowManager;

/** Stand-in for the vendor's window-attribute extension under its short name; it is WindowManagerEx.LayoutParamsEx. */
public class LayoutParamsEx extends WindowManagerEx.LayoutParamsEx {
    public LayoutParamsEx(WindowManager.LayoutParams params) {
        super(params);
    }
}
