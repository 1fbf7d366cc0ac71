/*
 * updateBubble sets only Y, from window coordinates of anchor and parent, and does nothing without
 * an anchor or a View parent; dismiss only hides it, leaving it attached; arrow BOTTOM relies on
 * last measured height.
 */
package com.hihonor.uikit.phone.hnbubble.widget;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.hihonor.uikit.hnbubble.widget.HnBubbleStyle;

/**
 * Stand-in for the vendor UI kit's HnBubblePop (com.hihonor.uikit.phone.hnbubble.widget): a plain
 * FrameLayout with square corners, placed below its anchor view (arrow TOP) or above it (arrow BOTTOM).
 */
public class HnBubblePop extends FrameLayout {
    private final Path bubblePath = new Path();
    private View anchorView;
    private HnBubbleStyle.ArrowDirection arrowDirection = HnBubbleStyle.ArrowDirection.TOP;
    private int arrowPointSpace;

    public HnBubblePop(Context context) {
        super(context);
    }

    public HnBubblePop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HnBubblePop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HnBubblePop setAnchorView(View anchor) {
        anchorView = anchor;
        return this;
    }

    public HnBubblePop setArrowDirection(HnBubbleStyle.ArrowDirection direction) {
        arrowDirection = direction;
        return this;
    }

    public void setArrowPointSpace(int space) {
        arrowPointSpace = space;
    }

    public void updateBubble() {
        if (anchorView == null || !(getParent() instanceof View)) {
            return;
        }
        int[] anchor = new int[2];
        int[] parent = new int[2];
        anchorView.getLocationInWindow(anchor);
        ((View) getParent()).getLocationInWindow(parent);
        int top = arrowDirection == HnBubbleStyle.ArrowDirection.TOP
            ? anchor[1] + anchorView.getHeight() + arrowPointSpace
            : anchor[1] - getMeasuredHeight() - arrowPointSpace;
        setY(top - parent[1]);
    }

    public boolean isShowing() {
        return isAttachedToWindow() && getVisibility() == VISIBLE;
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public Path getBubblePath() {
        bubblePath.reset();
        bubblePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        return bubblePath;
    }

    public int getBubbleRadius() {
        return 0;
    }
}
