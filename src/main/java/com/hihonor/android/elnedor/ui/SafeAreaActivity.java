/*
 * Lets a view keep clear of the display's side regions. setRingArea installs a listener that pads
 * the view's left and right by the side-region safe insets on each inset dispatch, replacing
 * whatever amount it added the time before.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.WindowManagerEx;

public class SafeAreaActivity extends Activity {

    private static class SafeInsetsListener implements View.OnApplyWindowInsetsListener {

        /**
         * Insets added on the last dispatch, kept so the next dispatch can take them out again.
         */
        private int lastLeftInset = 0;

        private int lastRightInset = 0;

        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
            DisplaySideRegionEx sideRegion = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(windowInsets);
            if (sideRegion != null && view != null) {
                Rect safeInsets = sideRegion.getSafeInsets();
                // Missing safe insets count as 0, which removes any padding this listener added
                // before.
                int left = safeInsets != null ? safeInsets.left : 0;
                int right = safeInsets != null ? safeInsets.right : 0;
                ElneDorLog.detailLog("BaseActivity", "setRingArea view safeLeft=", left, "  safeRight=", right);
                // Replace the previously applied safe insets with the current ones
                int paddingLeft = view.getPaddingLeft() + left;
                int lastLeft = this.lastLeftInset;
                int paddingTop = view.getPaddingTop();
                int paddingRight = view.getPaddingRight() + right;
                // With a base left padding of 16 and a safe inset of 40, the padding becomes 56; a
                // later inset of 0 gives 56 + 0 - 40 = 16.
                view.setPadding(paddingLeft - lastLeft, paddingTop, paddingRight - this.lastRightInset, view.getPaddingBottom());
                this.lastLeftInset = left;
                this.lastRightInset = right;
            }
            // The insets are returned unconsumed, so children still receive them.
            return windowInsets;
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Side display mode is set only when the activity is created in portrait.
        if (!UiUtil.isLandscape(this)) {
            ShareUiUtils.setSideDisplayMode(getWindow());
        }
    }

    public void setRingArea(View view) {
        if (view != null) {
            view.setOnApplyWindowInsetsListener(new SafeInsetsListener());
        }
    }
}
