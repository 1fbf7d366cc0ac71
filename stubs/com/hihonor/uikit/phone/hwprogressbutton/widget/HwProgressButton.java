package com.hihonor.uikit.phone.hwprogressbutton.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the vendor UI kit's HwProgressButton (com.hihonor.uikit.phone.hwprogressbutton.widget):
 * a plain horizontal ProgressBar whose progress drawable is set from a resource.
 */
public class HwProgressButton extends ProgressBar {
    public HwProgressButton(Context context) {
        this(context, null);
    }

    public HwProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public HwProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgressButtonDrawable(int drawableId) {
        setProgressDrawable(getContext().getDrawable(drawableId));
    }
}
