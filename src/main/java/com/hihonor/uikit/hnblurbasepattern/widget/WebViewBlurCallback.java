package com.hihonor.uikit.hnblurbasepattern.widget;

/**
 * getScrollRange supplies web view content height; getCurrentScrollY supplies the bottom blur
 * check's position.
 */
public interface WebViewBlurCallback {
    /**
     * 滚动变化触发
     *
     * @param scrollX scrollX
     * @param scrollY scrollY
     * @param clampedX clampedX
     * @param clampedY clampedY
     */
    void onScrollChanged(int scrollX, int scrollY, int clampedX, int clampedY);

    /**
     * 获取scrollRange
     *
     * @return int
     */
    int getScrollRange();

    /**
     * 获取当前所在y值
     *
     * @return int
     */
    int getCurrentScrollY();
}
