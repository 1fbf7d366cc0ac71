/*
 * Declares the single no-argument callback, onBlurStateChanged, for blur state change
 * notifications.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

public interface BlurStateListener {
    void onBlurStateChanged();
}
