package com.hihonor.uikit.hwscrollview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Stand-in for the vendor UI kit's HwScrollView (com.hihonor.uikit.hwscrollview.widget):
 * a plain ScrollView that can keep its bottom padding area out of the scroll range.
 */
public class HwScrollView extends ScrollView {
    private boolean paddingAreaVisible = true;

    public HwScrollView(Context context) {
        super(context);
    }

    public HwScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPaddingAreaVisibleToUser(boolean visible) {
        paddingAreaVisible = visible;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!paddingAreaVisible && getChildCount() > 0) {
            y = Math.min(y, Math.max(0, getChildAt(0).getHeight() - getHeight() + getPaddingTop()));
        }
        super.scrollTo(x, y);
    }
}
