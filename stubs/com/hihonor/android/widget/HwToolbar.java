package com.hihonor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for the vendor's toolbar widget: it is Android's Toolbar. */
public class HwToolbar extends android.widget.Toolbar {
    public HwToolbar(Context context) {
        super(context);
    }

    public HwToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
