package com.hihonor.uikit.hnblurbasepattern.widget;

/**
 * Stand-in for the vendor UI kit's BlurEventCallback (com.hihonor.uikit.hnblurbasepattern.widget): what
 * HnBlurController tells the app when the top or bottom blur of an HnBlurBasePattern turns on or off.
 */
public interface BlurEventCallback {
    void onTopBlurEnabled();

    void onTopBlurDisabled();

    void onBottomBlurEnabled();

    void onBottomBlurDisabled();
}
