/*
 * Maps the indicator's horizontal and vertical size names onto dimension resources; each vertical
 * constant points at the same resource as its horizontal pair, so both orientations share one set
 * of sizes.
 */
package dotsres;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Sizes of the legacy dots indicator view, from the kit's R.
 */
public final class DimenRes {
    public static final int horizontalDotSize = R.dimen.hwdots_dot_size;
    public static final int horizontalDotGap = R.dimen.hwdots_dot_gap;
    public static final int horizontalSelectedDotSize = R.dimen.hwdots_selected_dot_size;
    public static final int horizontalMaxDotSize = R.dimen.hwdots_max_dot_size;
    public static final int verticalDotSize = R.dimen.hwdots_dot_size;
    public static final int verticalDotGap = R.dimen.hwdots_dot_gap;
    public static final int verticalSelectedDotSize = R.dimen.hwdots_selected_dot_size;
    public static final int verticalMaxDotSize = R.dimen.hwdots_max_dot_size;
    /**
     * The margin and text constants have no orientation, and each maps to its own resource.
     */
    public static final int dotMargin = R.dimen.hwdots_dot_margin;
    public static final int textSize = R.dimen.hwdots_text_size;
    public static final int textMargin = R.dimen.hwdots_text_margin;

    private DimenRes() {
    }
}
