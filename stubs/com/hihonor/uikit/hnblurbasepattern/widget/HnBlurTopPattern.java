package com.hihonor.uikit.hnblurbasepattern.widget;

import android.view.View;

/**
 * Stand-in for the UI kit's top pattern inside the top container: the members the blur pattern calls.
 */
public interface HnBlurTopPattern {
    void setMaskLayout(View maskLayout);

    View getHeaderView();

    void setSearchView(int id);
}
