package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the UI kit's bottom container of the blur pattern: a plain FrameLayout with the backgrounds,
 * divider and counters the pattern and its controller set, and the side-by-side helper it owns.
 */
public class HnBlurBottomContainer extends FrameLayout {
    Drawable mSaveBackground;
    int mFrameCounter;
    int blurOffset;
    private Drawable originalBackground;
    private Drawable divider;
    private final YoYoBysideHelper yoYoHelper = new YoYoBysideHelper();

    public HnBlurBottomContainer(Context context) {
        this(context, null);
    }

    public HnBlurBottomContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalBackground = getBackground();
        mSaveBackground = originalBackground;
    }

    YoYoBysideHelper getYoYoBysideHelper() {
        return yoYoHelper;
    }

    Drawable getOriginalBackground() {
        return originalBackground;
    }

    void setOriginalBackground(Drawable background) {
        originalBackground = background;
    }

    void setDivider(Drawable divider) {
        this.divider = divider;
    }

    void invalidateDivider() {
        invalidate();
    }

    void setBottomCornerRadius(float radius) {
    }

    void setBlurControllers(HnBlurController first, HnBlurController second) {
    }

    boolean isDecorTagEnabled() {
        return false;
    }
}
