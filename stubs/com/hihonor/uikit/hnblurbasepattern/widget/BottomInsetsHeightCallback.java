package com.hihonor.uikit.hnblurbasepattern.widget;

/**
 * Stand-in for the UI kit's callback told of the bottom insets (navigation bar, keyboard, their sum).
 */
public interface BottomInsetsHeightCallback {
    void onNavigationBarHeightChanged(int height);

    void onKeyboardHeightChanged(int height);

    void onBottomInsetsHeightChanged(int height);
}
