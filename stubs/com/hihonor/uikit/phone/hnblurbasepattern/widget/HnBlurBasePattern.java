package com.hihonor.uikit.phone.hnblurbasepattern.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.view.View;
import android.widget.FrameLayout;

import com.hihonor.uikit.hnblurbasepattern.widget.BlurEventCallback;

/**
 * Stand-in for the vendor UI kit's blur pattern (com.hihonor.uikit.phone.hnblurbasepattern.widget): a plain
 * container around a scrolling list. No blur is drawn; the top blur counts as on while the list is scrolled
 * away from its top, and the callback is told when that changes.
 */
public class HnBlurBasePattern extends FrameLayout {
    private BlurEventCallback blurCallBack;
    private boolean topBlurred;

    public HnBlurBasePattern(Context context) {
        super(context);
    }

    public HnBlurBasePattern(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HnBlurBasePattern(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBlurCallBack(BlurEventCallback callback) {
        blurCallBack = callback;
    }

    /** Lets the pattern follow the list's scrolling; false for no list or no pattern. */
    public static boolean attachScrollListener(AbsListView listView, HnBlurBasePattern pattern) {
        if (listView == null || pattern == null) {
            return false;
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                View top = view.getChildAt(0);
                pattern.setTopBlurred(first > 0 || (top != null && top.getTop() < view.getPaddingTop()));
            }
        });
        return true;
    }

    private void setTopBlurred(boolean blurred) {
        if (blurred == topBlurred) {
            return;
        }
        topBlurred = blurred;
        if (blurCallBack == null) {
            return;
        }
        if (blurred) {
            blurCallBack.onTopBlurEnabled();
        } else {
            blurCallBack.onTopBlurDisabled();
        }
    }
}
