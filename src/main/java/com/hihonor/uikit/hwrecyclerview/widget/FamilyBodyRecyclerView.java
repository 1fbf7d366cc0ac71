/*
 * Extends HwRecyclerView to report touch state to an optional TouchStateListener before normal
 * dispatch.
 */
package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Family场景下Body主体列表View。
 */
public class FamilyBodyRecyclerView extends HwRecyclerView {
    private TouchStateListener recyclerView;

    public FamilyBodyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // getAction() is compared unmasked, so only DOWN and MOVE count as active; UP, CANCEL and
        // the multi-touch pointer codes all report release.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            if (recyclerView != null) {
                recyclerView.onTouchReleased();
            }
        } else if (recyclerView != null) {
            recyclerView.onTouchActive();
        }

        // The event is always passed on, and the listener never changes the returned result.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 设置触摸状态监听器。
     *
     * @param recyclerView 监听器
     */
    public void setRecyclerView(TouchStateListener recyclerView) {
        this.recyclerView = recyclerView;
    }
}
