/*
 * Extends LinearLayoutManager so that, after the V0 and u1 overrides run their parent logic, the
 * ChildVisibleListener hears about child views. Each view returned by H(i) whose parent is an
 * HwRecyclerView is reported together with that parent. With no listener set, the overrides behave
 * exactly like the parent class.
 */
package com.hihonor.uikit.hwrecyclerview.widget;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates an extended linear layout manager to notify child visibility.
 */
public class HwLinearLayoutManager extends LinearLayoutManager {

    private ChildVisibleListener childListener;

    protected HwLinearLayoutManager() {
        // Horizontal, not reversed, with a null context argument.
        super(null, LinearLayoutManager.HORIZONTAL, false);
    }

    private void notifyChildren() {
        if (childListener == null) {
            return;
        }

        int count = I();
        for (int i = 0; i < count; i++) {
            View view = H(i);
            if (view != null && view.getParent() instanceof HwRecyclerView) {
                childListener.onChildVisible(view, (HwRecyclerView) view.getParent());
            }
        }
    }

    @Override
    public void V0(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.V0(recycler, state);
        // When I() returns 0 the walk is skipped, though notifyChildren would loop zero times
        // anyway.
        if (I() == 0) {
            return;
        }

        notifyChildren();
    }

    @Override
    public int u1(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The parent's offset is returned unchanged; notification only follows it.
        int offset = super.u1(dx, recycler, state);

        notifyChildren();

        return offset;
    }

    /**
     * ChildVisibleListener内部类。
     */
    public abstract static class ChildVisibleListener {
        public abstract void onChildVisible(View child, HwRecyclerView hwRecyclerView);
    }
}
