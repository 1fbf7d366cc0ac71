/*
 * Casts getAdapter to HwPagerAdapter, so a plain PagerAdapter given to setAdapter makes getAdapter
 * throw ClassCastException; the three-argument constructor drops defStyleAttr.
 */
package com.hihonor.uikit.hwviewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the vendor UI kit's HwViewPager (com.hihonor.uikit.hwviewpager.widget): androidx's ViewPager
 * (its OnPageChangeListener, addOnPageChangeListener, setCurrentItem ...) holding an HwPagerAdapter. It does
 * not cycle; with setIsDependOnChildrenHeight(true) a pager without an exact height takes its tallest page's.
 */
public class HwViewPager extends ViewPager {
    private static final float PAGE_THRESHOLD = 0.5f;

    private boolean dependOnChildrenHeight;

    public HwViewPager(Context context) {
        super(context);
    }

    public HwViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    public HwPagerAdapter getAdapter() {
        return (HwPagerAdapter) super.getAdapter();
    }

    public boolean isSupportCycle() {
        return false;
    }

    public float getPageThreshold() {
        return PAGE_THRESHOLD;
    }

    public void setIsDependOnChildrenHeight(boolean depend) {
        dependOnChildrenHeight = depend;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dependOnChildrenHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
