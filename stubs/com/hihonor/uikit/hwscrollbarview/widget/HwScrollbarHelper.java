package com.hihonor.uikit.hwscrollbarview.widget;

import android.view.View;

/**
 * Stand-in for the vendor UI kit's HwScrollbarHelper (com.hihonor.uikit.hwscrollbarview.widget):
 * binds a scrollbar view to the scrolling view whose position it shows.
 */
public class HwScrollbarHelper {
    public static void bindScrollView(View scrollView, HwScrollbarView scrollbarView) {
        if (scrollView != null && scrollbarView != null) {
            scrollbarView.bind(scrollView);
        }
    }
}
