/*
 * Aliases the indicator's styleable array and attribute indices so code outside the kit's R can
 * read them.
 */
package dotsres;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Styleable of the legacy dots indicator view, from the kit's R.
 */
public final class ResStyleableIds {
    public static final int[] dotsPageIndicator = R.styleable.HwDotsPageIndicator;
    /**
     * Each of these is an index into the dotsPageIndicator array, as passed to TypedArray getters
     * after obtainStyledAttributes with that array.
     */
    public static final int scrollDirection = R.styleable.HwDotsPageIndicator_hwDotsScrollDirection;
    public static final int clickEnabled = R.styleable.HwDotsPageIndicator_hwDotsClickEnabled;
    public static final int unselectedColor = R.styleable.HwDotsPageIndicator_hwDotsUnselectedColor;
    public static final int selectedColor = R.styleable.HwDotsPageIndicator_hwDotsSelectedColor;
    public static final int dotMode = R.styleable.HwDotsPageIndicator_hwDotsDotMode;
    public static final int textColor = R.styleable.HwDotsPageIndicator_hwDotsTextColor;

    private ResStyleableIds() {
    }
}
