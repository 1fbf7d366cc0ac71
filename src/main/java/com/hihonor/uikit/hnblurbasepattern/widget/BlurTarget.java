/*
 * Holds a view and an enabled flag; isNotTopContainer is true for any view that is not an
 * HnBlurTopContainer, a null view included.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import android.view.View;

public class BlurTarget {
    private View mView;
    private boolean mEnabled;

    public View getView() {
        return mView;
    }

    public boolean isNotTopContainer() {
        return !(mView instanceof HnBlurTopContainer);
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }
}
