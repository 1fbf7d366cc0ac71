package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the UI kit's top container of the blur pattern: a plain FrameLayout holding the header views
 * (e.g. the toolbar), with the backgrounds and counters the pattern and its controller switch between.
 */
public class HnBlurTopContainer extends FrameLayout {
    Drawable mBlurBackground;
    Drawable mNormalBackground;
    Drawable originalBackground;
    int mFrameCounter;
    int blurOffset;

    public HnBlurTopContainer(Context context) {
        this(context, null);
    }

    public HnBlurTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNormalBackground = getBackground();
    }

    /** The kit's top pattern (header view, search view, mask); none in this stand-in. */
    HnBlurTopPattern getTopPattern() {
        return null;
    }

    void setTopCornerRadius(float radius) {
    }
}
