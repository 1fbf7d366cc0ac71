/*
 * Defines a list-item LinearLayout holding an alphabet-index header and an inner container, both
 * found by id once inflation finishes. While the header is visible, the item's selection rectangle
 * is trimmed to start below it.
 */
package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import common.base.kit.resource.Id;

/**
 * 支持字母栏功能的View
 */
public class AlphaIndexerRecyclerItemView extends LinearLayout implements HwRecyclerView.SelectionBoundsAdjuster {
    private View headerView;
    private LinearLayout innerContainer;

    public AlphaIndexerRecyclerItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaIndexerRecyclerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    }

    @Override
    public void adjustListItemSelectionBounds(Rect rect) {
        if (rect != null && null != headerView && headerView.getVisibility() == VISIBLE) {
            // For example, a rect with top 0 and a visible 48-pixel header ends with top 48; a
            // null header, as before onFinishInflate, leaves the rect unchanged.
            rect.top += headerView.getHeight();
        }
    }

    /**
     * get InnerViewContainer
     *
     * @return LinearLayout InnerViewContainer
     */
    public LinearLayout getInnerViewContainer() {
        return innerContainer;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(Id.alphaIndexerHeader);
        // If no view has this id, innerContainer stays null, which getInnerViewContainer then
        // returns.
        innerContainer = (LinearLayout) findViewById(Id.innerViewContainer);
    }
}
