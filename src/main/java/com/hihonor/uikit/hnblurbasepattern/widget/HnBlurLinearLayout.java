/*
 * LinearLayout subclass whose getHonorWidgetName returns its own fully qualified class name.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import android.widget.LinearLayout;

public class HnBlurLinearLayout extends LinearLayout {
    protected HnBlurLinearLayout() {
        super(null);
    }

    public String getHonorWidgetName() {
        return HnBlurLinearLayout.class.getName();
    }
}
