/*
 * Resource ids for the dots page indicator's sizes, each taken straight from the kit's generated R
 * so callers can look them up through Resources.
 */
package resources;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Sizes of the dots page indicator, from the kit's R.
 */
public final class DimenRes {
    public static final int dotPadding = R.dimen.hwdots_dot_padding;
    /**
     * Each horizontal and vertical pair here shares one dimension: dot size, gap, ball margin, and
     * height with vertical width. Changing that resource changes both orientations.
     */
    public static final int dotSizeHorizontal = R.dimen.hwdots_dot_size;
    public static final int dotSizeVertical = R.dimen.hwdots_dot_size;
    public static final int dotGapHorizontal = R.dimen.hwdots_dot_gap;
    public static final int dotGapVertical = R.dimen.hwdots_dot_gap;
    public static final int ballMarginHorizontal = R.dimen.hwdots_ball_margin;
    public static final int ballMarginVertical = R.dimen.hwdots_ball_margin;
    public static final int heightHorizontal = R.dimen.hwdots_height;
    public static final int widthVertical = R.dimen.hwdots_height;
    public static final int textSize = R.dimen.hwdots_text_size;
    public static final int textPadding = R.dimen.hwdots_text_padding;

    private DimenRes() {
    }
}
