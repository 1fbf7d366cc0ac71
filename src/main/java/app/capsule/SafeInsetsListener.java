/*
 * Adjusts a view's horizontal padding so content stays clear of display cutouts. The constructor
 * snapshots the view's original padding. Each insets pass first restores that padding, and when
 * UiUtil reports the notch hidden it adds the cutout's safe inset on the side chosen by rotation,
 * mirrored for right-to-left layouts. applySafeInsets then widens the left and right padding, when
 * enabled and not in landscape, to at least the safe insets reported for the display side region.
 */
package app.capsule;

import android.content.Context;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import app.elnedor.utils.ElneDorLog;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.WindowManagerEx;

public class SafeInsetsListener implements View.OnApplyWindowInsetsListener {
    private Context context;

    private View view;

    private int paddingLeft;

    private int paddingTop;

    private int paddingRight;

    private int paddingBottom;

    private boolean enabled = false;

    public SafeInsetsListener(Context context, View view, boolean enabled) {
        this.context = context;
        this.view = view;

        // Original padding, kept so every pass starts from it instead of piling up insets from
        // earlier passes.
        this.paddingLeft = this.view.getPaddingLeft();
        this.paddingTop = this.view.getPaddingTop();
        this.paddingRight = this.view.getPaddingRight();
        this.paddingBottom = this.view.getPaddingBottom();
        this.enabled = enabled;
    }

    /**
     * 异形屏适配
     * */
    public void applySafeInsets(WindowInsets windowInsets) {
        // Does nothing in landscape or when disabled, and it can only widen the current padding,
        // never narrow it.
        if (UiUtil.isLandscape(context)) {
            return;
        }

        if (!enabled) {
            return;
        }

        View view = this.view;
        if (view == null) {
            return;
        }
        int oldRight = view.getPaddingRight();
        int oldLeft = view.getPaddingLeft();
        ElneDorLog.detailLog("CustomOnApplyWindowInsetsListener", "onApplyWindowInsets  getPaddingRight=", oldRight,
                " getPaddingLeft=", oldLeft);

        DisplaySideRegionEx ds = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(windowInsets);
        if (ds == null) {
            return;
        }

        Rect safeRect = ds.getSafeInsets();
        if (safeRect == null) {
            return;
        }

        int safeLeftPadding = safeRect.left;
        int safeRightPadding = safeRect.right;
        ElneDorLog.detailLog("CustomOnApplyWindowInsetsListener", "onApplyWindowInsets safeLeftPadding=",
                safeLeftPadding, "safeRightPadding=", safeRightPadding);

        // Each side takes the larger of its current padding and its safe inset. For example,
        // current left 16 with safe left 80 gives 80, while a current 96 stays 96.
        if (view.getPaddingLeft() > safeLeftPadding) {
            safeLeftPadding = view.getPaddingLeft();
        }
        if (view.getPaddingRight() > safeRightPadding) {
            safeRightPadding = view.getPaddingRight();
        }

        view.setPadding(safeLeftPadding, view.getPaddingTop(), safeRightPadding, view.getPaddingBottom());
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (insets == null) {
            return insets;
        }

        DisplayCutout displayCutout = insets.getDisplayCutout();
        if (displayCutout != null) {
            if (UiUtil.isDisplayNotchHidden(context)) {
                // Rotation values 1 and 3 add the cutout's left or right safe inset.
                // setPaddingRelative takes start and end, so in right-to-left layouts the inset
                // goes into the opposite slot to land on the same physical side.
                switch (UiUtil.getWindowRotation(context)) {
                    case 1:
                        if (UiUtil.isRtlLayout()) {
                            this.view.setPaddingRelative(this.paddingLeft, this.paddingTop, paddingRight + displayCutout.getSafeInsetLeft(), paddingBottom);
                        } else {
                            this.view.setPaddingRelative(this.paddingLeft + displayCutout.getSafeInsetLeft(), this.paddingTop, paddingRight, paddingBottom);
                        }
                        break;
                    case 3:
                        if (UiUtil.isRtlLayout()) {
                            this.view.setPaddingRelative(this.paddingLeft + displayCutout.getSafeInsetRight(), paddingTop, paddingRight, paddingBottom);
                        } else {
                            this.view.setPaddingRelative(this.paddingLeft, this.paddingTop, paddingRight + displayCutout.getSafeInsetRight(), paddingBottom);
                        }
                        break;
                    default:
                        this.view.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
                        break;
                }
            } else {
                this.view.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
            }
        } else {
            this.view.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        }
        // Runs after the reset above, so its comparison uses the restored padding instead of the
        // previous pass's result.
        applySafeInsets(insets);

        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
